package ch.srf.android.media.pip;

/**
 * Implemented by an activity that may enter picture-in-picture. PictureInPictureController only
 * enters picture-in-picture for activities that implement it.
 */
public interface PictureInPictureSupport {

    /**
     * Returns the controller that keeps this activity's picture-in-picture state.
     */
    PictureInPictureController getPictureInPictureController();

    /**
     * Returns whether this activity, while in picture-in-picture, may stay and be reused when an
     * activity of the same class is started; otherwise it is finished first.
     */
    boolean shouldReuseActivityFromPIP();
}
