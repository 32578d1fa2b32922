package ch.srf.android.media.fragment.cast;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

/**
 * The route chooser shown by the app's cast button (see CastHelper.CastDialogFactory). It is the
 * mediarouter's chooser; the app's own type lets the fragment manager restore it by this name.
 */
public class CastRouteChooserDialogFragment extends MediaRouteChooserDialogFragment {
}
