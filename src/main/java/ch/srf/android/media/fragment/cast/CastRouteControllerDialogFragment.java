package ch.srf.android.media.fragment.cast;

import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

/**
 * The route controller shown by the app's cast button while casting (see
 * CastHelper.CastDialogFactory). It is the mediarouter's controller dialog, whose disconnect ends
 * the Cast session and so remote playback; the app's own type lets the fragment manager restore it
 * by this name.
 */
public class CastRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {
}
