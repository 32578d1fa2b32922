package ch.srg.srgmediaplayer.fragment.controllers;

/**
 * How the controls show the full screen button.
 */
public enum FullScreenButtonState {
    /** No full screen button. */
    BUTTON_HIDDEN,
    /** The button is shown and its state follows the orientation: landscape is full screen. */
    BUTTON_ORIENTATION
}
