package ch.srf.android.component.util;

import android.view.View;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import ch.srf.android.core.util.AppUtil;

/**
 * Adapter for SeekBar progress modes.
 */
@SuppressWarnings("unchecked")
public class ProgressAdapter implements SeekBar.OnSeekBarChangeListener {

    private OnProgressChanged onProgressChanged;
    private boolean started;
    private boolean changed;
    private int mode;
    private boolean isFromUser;

    /**
     * Constructor
     *
     * @param onProgressChanged the change listener to handle progress changes
     * @param mode  mode the progress mode.
     *                       <ul>
     *                       <li>0 emit when the tracking stops
     *                       <li>1 emit on every progress change
     *                       <li>2 emit when the tracking stops if the change came from the user
     *                       <li>3 emit on every progress change from the user
     *                       </ul>
     */
    public ProgressAdapter(@NonNull OnProgressChanged onProgressChanged, int mode) {
        this.onProgressChanged = onProgressChanged;
        this.mode = mode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change is remembered; isFromUser reflects only the latest change.
        changed = true;
        isFromUser = fromUser;

        // Changes pass through only while a touch drag is running or while a screen reader is
        // enabled, which covers adjustments made without touch tracking.
        if (started || AppUtil.isScreenReaderEnabled(seekBar.getContext())) {
            if (changed) {
                if (mode == 1) {
                    onProgressChanged.onProgressChanged(seekBar, seekBar.getProgress());
                } else if (mode == 3 && isFromUser) {
                    onProgressChanged.onProgressChanged(seekBar, seekBar.getProgress());
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        started = true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // State is reset only after a change. A touch that changed nothing leaves started set
        // until a later stop.
        if (started || AppUtil.isScreenReaderEnabled(seekBar.getContext())) {
            if (changed) {
                // Modes 0 and 2 emit once per drag, with the final progress. Mode 2 checks only
                // whether the last change came from the user.
                if (mode == 0) {
                    onProgressChanged.onProgressChanged(seekBar, seekBar.getProgress());
                } else if (mode == 2 && isFromUser) {
                    onProgressChanged.onProgressChanged(seekBar, seekBar.getProgress());
                }

                changed = false;
                started = false;
                isFromUser = false;
            }
        }
    }

    /**
     * Definition of the change listener.
     */
    public interface OnProgressChanged<T extends View> {

        /**
         * On progress changed handler
         *
         * @param view  the view which progress has changed
         * @param progress the progress
         */
        void onProgressChanged(T view, int progress);
    }
}
