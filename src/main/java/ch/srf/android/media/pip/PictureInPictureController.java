package ch.srf.android.media.pip;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;
import android.util.Rational;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.intf.Disposeable;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.Functions;
import ch.srf.android.media.helper.CastHelper;
import ch.srf.android.media.receiver.PipPlayPauseReceiver;

/**
 * Helper for Android PictureInPicture.
 *
 * Keeps a reference to the activity currently in PiP mode together with its PictureInPictureSupport.
 */
public class PictureInPictureController implements Disposeable {

    /**
     * callback when an Activity goes in or out of PictureInPicture mode
     */
    public interface OnChangedListener {
        void onEnterPictureInPicture();

        void onLeavePictureInPicture();
    }

    /**
     * Shared by all controllers and holds at most one activity. It is cleared when PiP is left,
     * when the owning controller is disposed, or when stopOtherPipSrfActivity finishes that
     * activity.
     */
    private static Pair<Activity, PictureInPictureSupport> currentPipReference;

    public static boolean isInPictureInPictureMode(Activity activity) {
        return currentPipReference != null && currentPipReference.first == activity;
    }

    @NonNull
    private Activity activity;

    @Nullable
    private PictureInPictureSupport pipSupport; // can be null

    public PictureInPictureController(@NonNull Activity activity) {
        this.activity = activity;
        if (activity instanceof PictureInPictureSupport) {
            this.pipSupport = (PictureInPictureSupport) activity;
        }
    }

    /**
     * @return an activity that is currently in PIP. or null if there is no existing activity in PIP
     */
    @Nullable
    public static Activity getCurrentPipActivity() {
        return currentPipReference != null ? currentPipReference.first : null;
    }

    /**
     * @param className the class to test
     * @return true if the given class supports PipMode (= PictureInPictureSupport)
     */
    public static Boolean supportsPictureInPicture(Class<?> className) {
        return PictureInPictureSupport.class.isAssignableFrom(className);
    }

    /**
     * Finishes the activity currently in PIP, unless it may be reused for the given candidate.
     * @param newCandidate class name of the activity which wants to be in pip
     */
    public static void stopOtherPipSrfActivity(String newCandidate) {

        final Class<?> uncheckedException = Functions.uncheckedException(() -> Class.forName(newCandidate));

        // Only a candidate whose class resolves and implements PictureInPictureSupport can
        // displace the current PiP activity.
        if (uncheckedException != null && supportsPictureInPicture(uncheckedException)) {
            Pair<Activity, PictureInPictureSupport> oldCandidate = currentPipReference;

            if (oldCandidate != null && oldCandidate.second != null && Compat.isInPictureInPictureMode(oldCandidate.first)) {
                // The old activity survives only if it allows reuse and has exactly the
                // candidate's class. A different class is finished even when reuse is allowed.
                if (!oldCandidate.second.shouldReuseActivityFromPIP() || !newCandidate.equals(oldCandidate.first.getClass().getName())) {
                    oldCandidate.first.finish(); // closing activity we want to replace
                    currentPipReference = null;
                }
            }
        }
    }

    public void onChangePipContext(boolean onPipContext) {
        // An activity without PictureInPictureSupport is never stored, even when it enters a PiP
        // context.
        if (pipSupport != null && onPipContext) {
            currentPipReference = new Pair<>(activity, pipSupport);
        } else {
            currentPipReference = null;
        }

        // Listeners are notified in both cases, whether or not pipSupport is set.
        if (activity instanceof OnChangedListener) {
            if (onPipContext) {
                ((OnChangedListener) activity).onEnterPictureInPicture();
            } else {
                ((OnChangedListener) activity).onLeavePictureInPicture();
            }
        }
    }

    /**
     * @return true if pip can be used
     */
    public boolean isPictureInPictureAvailable() {
        // All four must hold: API 24 or higher, the configuration flag, PictureInPictureSupport on
        // the activity, and the device feature.
        return Build.VERSION.SDK_INT >= 24 && Srf.Configuration.getPipEnabled() && pipSupport != null &&
                activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * if {@link #isPictureInPictureAvailable()} returns false then calling this method will not take effect.
     */
    public boolean enterPictureInPictureMode(int aspectX, int aspectY) {
        if (!isPictureInPictureAvailable()) {
            return false;
        }

        // no PiP while casting
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || CastHelper.isCastActive(activity.getApplicationContext())) {
            return false;
        }

        // API 24 and 25 have no params overload, so the aspect ratio and the play/pause action
        // apply only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            activity.enterPictureInPictureMode();
            AppUtil.hideActionBar(activity);
            return true;
        } else {
            PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(aspectX, aspectY))
                    .setActions(PipPlayPauseReceiver.buildRemoteActions(activity))
                    .build();

            // The action bar is hidden only if the system accepted the request.
            if (activity.enterPictureInPictureMode(params)) {
                AppUtil.hideActionBar(activity);
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispose() {
        // The static reference is cleared only when it points at this controller's activity, so
        // disposing another controller leaves the current PiP activity registered.
        if (currentPipReference != null && currentPipReference.first == activity) {
            currentPipReference = null;
        }

        activity = null;
        pipSupport = null;
    }
}
