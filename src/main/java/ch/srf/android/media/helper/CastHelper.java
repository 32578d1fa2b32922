/*
 * Wraps the Chromecast-related UI work of the media player. The constructor reads a cast button
 * tint from the theme, and setupMediaRouteButton uses it when it wires a MediaRouteButton to the
 * Cast framework with the app's own chooser and controller dialogs. If Google Play Services is
 * unusable, the user instead sees an error dialog that can be silenced through a stored
 * preference. While casting, transferControlsFromLetterbox lays a CastControllerFragment over the
 * letterbox player, and transferControlsToLetterbox takes it away again. These two calls are meant
 * to come in pairs and share the castControllerFragment field.
 */
package ch.srf.android.media.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.media.controller.RemoteController;
import ch.srf.android.media.facade.MediaPlayerFacade;
import ch.srf.android.media.facade.MediaPlayerFacadeFragment;
import ch.srf.android.media.facade.MediaPlayerFacadeView;
import ch.srf.android.media.fragment.CastControllerFragment;
import ch.srf.android.media.fragment.MediaPlayerFragment;
import ch.srf.android.media.fragment.cast.CastRouteChooserDialogFragment;
import ch.srf.android.media.fragment.cast.CastRouteControllerDialogFragment;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxController;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * This class is responsible for encapsulating all chrome cast related functions.
 */
@SuppressWarnings({"unused", "unchecked"})
public class CastHelper {
    // Used for Play Services checks, theming and fragment access, and cast to Activity when the
    // error dialog is built, so it must be an Activity on that path.
    private Context context;
    // Tint for the cast button icon, resolved once in the constructor; it falls back to white when
    // the theme does not set the attribute.
    private int color;
    // Set by transferControlsFromLetterbox and reset to null by transferControlsToLetterbox, so it
    // is non-null only between a matching pair of calls.
    private CastControllerFragment castControllerFragment;

    public CastHelper(Context context) {
        this.context = context;

        // A null attribute set means only the context theme is read; the TypedArray must be
        // recycled after the color is taken.
        TypedArray localStyle = this.context.obtainStyledAttributes(null, R.styleable.MediaPlayer);
        color = localStyle.getColor(R.styleable.MediaPlayer_srfMediaPlayerColor_ButtonCastTint, Color.WHITE);
        localStyle.recycle();
    }

    // Handed to each configured MediaRouteButton so that tapping it opens the app's cast chooser
    // and controller dialogs instead of the library defaults.
    public static class CastDialogFactory extends MediaRouteDialogFactory {

        @NonNull
        @Override
        public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
            return new CastRouteChooserDialogFragment();
        }

        @NonNull
        @Override
        public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
            return new CastRouteControllerDialogFragment();
        }

    }

    // Returns true only when the shared CastContext, its session manager, the current cast session
    // and that session's remote media client all exist; a null at any step gives false.
    public static boolean isCastActive(Context context) {
        return Functions.uncheckedException(() -> {
            CastContext castContext = CastContext.getSharedInstance(context);
            if (castContext == null) {
                return false;
            }

            SessionManager sessionManager = castContext.getSessionManager();
            if (sessionManager == null || sessionManager.getCurrentCastSession() == null || sessionManager.getCurrentCastSession().getRemoteMediaClient() == null) {
                return false;
            }

            return true;

        }, "check for active chrome cast session", Boolean.class);
    }

    // Views that are not a MediaRouteButton are silently ignored. When Play Services does not
    // report SUCCESS, the button is left unconfigured and only the error dialog path runs.
    public void setupMediaRouteButton(View castButtonView) {
        if (!(castButtonView instanceof MediaRouteButton)) {
            return;
        }

        int statusCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (statusCode != ConnectionResult.SUCCESS) {
            handleChromecastNotSupported(statusCode);
            return;
        }

        try {
            MediaRouteButton button = (MediaRouteButton) castButtonView;
            button.setDialogFactory(new CastDialogFactory());
            CastButtonFactory.setUpMediaRouteButton(context, button);
            setTintColor(button,color);
            // Makes the newly set remote indicator drawable show its current state at once rather
            // than animating into it.
            button.jumpDrawablesToCurrentState();
        } catch (Exception e) {
            // Ignore: but highlight a (probably) google play service configuration issue
            LogHelper.log(this, LogHelper.ERROR, "setup media route button", e);
            // Any setup failure goes down the same dialog path as an invalid Play Services
            // install, using SERVICE_INVALID as the error code.
            handleChromecastNotSupported(ConnectionResult.SERVICE_INVALID);
        }
    }

    // Reads the suppression flag (default false) and does nothing once it is set. Otherwise it
    // shows Google's error dialog for the code, with an extra neutral button that stores the flag
    // as true, so later failures stay silent.
    private void handleChromecastNotSupported(int errorCode) {
        Srf.Configuration.getPreferenceStore().receive("SuppressChromecastNotSupported", Boolean.class, false)
                .then(suppress -> {
                    if (suppress) {
                        return;
                    }

                    ResourceHelper resourceHelper = ContextUtil.getResourceHelper(context);
                    AlertDialog errorDialog = (AlertDialog) GoogleApiAvailability.getInstance()
                            .getErrorDialog((Activity) context, errorCode, 9000);

                    errorDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                            resourceHelper.getString(R.string.media_player_cast_errordialog_suppress),
                            (dialog, which) -> {

                                Srf.Configuration.getPreferenceStore().put("SuppressChromecastNotSupported", true);
                            });
                    // The dialog is shown before findViewById because an AlertDialog only builds
                    // its content views when it is first shown, and the lookup would find nothing
                    // earlier.
                    errorDialog.show();
                    TextView message = (TextView) errorDialog.findViewById(android.R.id.message);
                    if (message != null) {
                        // Google's message names the app; here the app name is swapped for the
                        // Chromecast label. If the message view is missing, a fixed title is set
                        // instead.
                        message.setText(String.valueOf(message.getText())
                                .replace(Srf.Configuration.getAppName(), resourceHelper.getString(R.string.chromecast_label)));
                    } else {
                        errorDialog.setTitle(R.string.error_cast_googleplayservices);
                    }
                });
    }

    // Changes alpha rather than visibility, so the letterbox control layout keeps its place; any
    // value other than VISIBLE makes it fully transparent.
    private void setLetterboxControlsVisibility(View view, int visibility) {
        if (view == null) {
            LogHelper.log(this, LogHelper.WARN, "try to set letterbox controls visibility on a null object");
            return;
        }

        // check, if "srg_media_control" layout exist in accordance visibility change
        View letterboxMediaControl = view.findViewById(ch.srg.srgmediaplayer.fragment.R.id.srg_media_control);
        if (letterboxMediaControl != null) {
            if (visibility == View.VISIBLE) {
                letterboxMediaControl.setAlpha(1);
            } else {
                letterboxMediaControl.setAlpha(0);
            }
        }
    }

    public void transferControlsFromLetterbox(MediaPlayerFacadeFragment mediaPlayerFacadeFragment, RemoteController remoteController) {
        // A stale context ends the transfer before playback is paused or any fragment is created.
        if (ContextUtil.isObsolete(mediaPlayerFacadeFragment.getContext())) {
            LogHelper.log(this, LogHelper.WARN, "cannot transfer controls in obsolete context");
            return;
        }

        mediaPlayerFacadeFragment.pause();

        // The fragment is created now but added only in the callback below. The null check there
        // stops it from being added if transferControlsToLetterbox has already cleared the field
        // by the time the callback runs.
        castControllerFragment = CastControllerFragment.newInstance(remoteController);

        ContextUtil.runInForeground(mediaPlayerFacadeFragment.getContext(), () -> {
            if (castControllerFragment == null) {
                return;
            }
            mediaPlayerFacadeFragment.pause();

            // The facade's context is assumed to be an AppCompatActivity. The fragment goes into
            // the media_player_fragment container with the tag "CastControllerFragment".
            FragmentManager fragmentManager = ((AppCompatActivity) mediaPlayerFacadeFragment.getContext()).getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.media_player_fragment, castControllerFragment, "CastControllerFragment")
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .commit();

            // Hides the letterbox controls underneath so that only the cast controller stays
            // visible.
            setLetterboxControlsVisibility(mediaPlayerFacadeFragment.getComponent().getView(), View.GONE);
        });
    }

    public void transferControlsToLetterbox(MediaPlayerFacadeFragment mediaPlayerFacadeFragment) {
        // Needs an earlier transferControlsFromLetterbox; a fragment that was never attached is
        // simply forgotten.
        if (castControllerFragment == null) {
            LogHelper.log(this, LogHelper.WARN, "try to transfer controls from a non-existing cast fragment");
            return;
        }

        if (!castControllerFragment.isAdded()) {
            castControllerFragment = null;
            LogHelper.log(this, LogHelper.WARN, "try to transfer controls from a non-added cast fragment");
            return;
        }

        // For an obsolete context, neither the fragment is removed nor the letterbox controls
        // restored; only the field is cleared.
        if (ContextUtil.isObsolete(mediaPlayerFacadeFragment.getContext())) {
            LogHelper.log(this, LogHelper.INFO, "skip remove cast controller fragment for obsolete context");
        } else {
            AppCompatActivity activity = (AppCompatActivity) mediaPlayerFacadeFragment.getContext();
            if (ContextUtil.isForeground(activity)) {
                try {
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .remove(castControllerFragment)
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .commit();
                } catch (Exception e) {
                    // Log a warning, we would prefer to be able to do this here.
                    LogHelper.log(this, LogHelper.WARN, "try to remove cast controller fragment", e);
                    // When removal cannot be committed here, or the activity is not in the
                    // foreground, the fragment is flagged with setDisposeOnResume(true) instead.
                    castControllerFragment.setDisposeOnResume(true);
                }
            } else {
                castControllerFragment.setDisposeOnResume(true);
            }

            setLetterboxControlsVisibility(mediaPlayerFacadeFragment.getComponent().getView(), View.VISIBLE);
        }

        // Cleared on every path past the first two guards, so a repeated call only logs a warning
        // and returns.
        castControllerFragment = null;
    }

    // Acts only when the facade component's parent is a MediaPlayerFragment. It then sets the
    // stored position and player state to 0, if a dto exists, and seeks the letterbox player back
    // to 0.
    public void onMediaHasEnded(MediaPlayerFacadeFragment facade) {
        if (facade.getComponent().getParentFragment() instanceof MediaPlayerFragment) {
            MediaPlayerFragment mediaPlayerFragment = (MediaPlayerFragment) facade.getComponent().getParentFragment();
            if (mediaPlayerFragment.getDto() != null) {
                mediaPlayerFragment.getDto().setPosition(0L);
                mediaPlayerFragment.getDto().setPlayerState(0);
            }

            SRGLetterboxController letterboxController = facade.getComponent().getLetterboxController();
            letterboxController.seekTo(0);
        }
    }

    // Gets the letterbox controller from either facade type. Other facade types, or no resource
    // currently playing, give false.
    public boolean isDvr(MediaPlayerFacade mediaPlayerFacade) {
        SRGLetterboxController letterboxController = null;
        if (mediaPlayerFacade instanceof MediaPlayerFacadeFragment) {
            letterboxController = ((MediaPlayerFacadeFragment) mediaPlayerFacade).getComponent().getLetterboxController();
        } else if (mediaPlayerFacade instanceof MediaPlayerFacadeView) {
            letterboxController = ((MediaPlayerFacadeView) mediaPlayerFacade).getComponent().getLetterboxController();
        }

        if (letterboxController != null
                && letterboxController.getCurrentlyPlayingResource() != null) {
            return letterboxController.getCurrentlyPlayingResource().dvr;
        }

        return false;
    }

    private void setTintColor(MediaRouteButton view, int tintColor) {

        // Wrapping the context in the MediaRouter theme lets the library's default
        // mediaRouteButtonStyle supply the external-route icon, which is then tinted.
        ContextThemeWrapper styledContext = new ContextThemeWrapper(context,
                androidx.mediarouter.R.style.Theme_MediaRouter);
        TypedArray styledAttributes = styledContext.obtainStyledAttributes(
                null, androidx.mediarouter.R.styleable.MediaRouteButton,
                androidx.mediarouter.R.attr.mediaRouteButtonStyle, 0);
        Drawable drawable = styledAttributes.getDrawable(androidx.mediarouter.R.styleable.MediaRouteButton_externalRouteEnabledDrawable);
        styledAttributes.recycle();

        // If the theme has no such drawable, the button keeps the indicator that CastButtonFactory
        // gave it.
        if (drawable != null) {
            DrawableCompat.setTint(drawable, tintColor);
            view.setRemoteIndicatorDrawable(drawable);
        }
    }
}
