/*
 * Adds picture-in-picture handling to the base activity through a PictureInPictureController
 * created in the constructor. The framework's mode-change callback is forwarded to the controller,
 * and the controller is disposed in onDestroy before the base cleanup.
 */
package ch.srf.android.core.activity;

import android.content.res.Configuration;

import ch.srf.android.media.pip.PictureInPictureController;
import ch.srf.android.media.pip.PictureInPictureSupport;

import java.io.Serializable;

public class SrfPipActivity<Dto extends Serializable> extends SrfActivity<Dto> implements
        PictureInPictureController.OnChangedListener, PictureInPictureSupport {

    /**
     * Null after onDestroy.
     */
    private PictureInPictureController pictureInPictureController;

    public SrfPipActivity() {
        super();
        pictureInPictureController = new PictureInPictureController(this);
    }

    @Override
    public final void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pictureInPictureController.onChangePipContext(isInPictureInPictureMode);
    }

    @Override
    protected void onDestroy() {
        if (pictureInPictureController != null) {
            // Disposed before super.onDestroy so the base cleanup runs last.
            pictureInPictureController.dispose();
            pictureInPictureController = null;
        }
        super.onDestroy();
    }

    @Override
    public PictureInPictureController getPictureInPictureController() {
        return pictureInPictureController;
    }

    @Override
    public boolean shouldReuseActivityFromPIP() {
        return true;
    }

    @Override
    public void onEnterPictureInPicture() {

    }

    @Override
    public void onLeavePictureInPicture() {

    }
}
