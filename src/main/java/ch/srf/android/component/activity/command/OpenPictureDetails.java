package ch.srf.android.component.activity.command;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import ch.srf.android.component.activity.PopupActivity;
import ch.srf.android.component.entity.Gallery;
import ch.srf.android.component.fragment.PictureDetailsPagerFragment;
import ch.srf.android.core.activity.command.ActivityCommand;

/**
 * Opens the picture pager (PictureDetailsPagerFragment in a PopupActivity) on a gallery, at its
 * current index. Launched for a result, the pager returns the position shown last
 * ("ch.srf.android.component.POSITION") and the gallery id ("ch.srf.android.component.CONTENT_ID").
 */
public class OpenPictureDetails extends ActivityCommand {

    private Gallery gallery;

    public OpenPictureDetails withGallery(@NonNull Gallery gallery) {
        this.gallery = gallery;
        return this;
    }

    @Override
    protected boolean canLaunch(Context context) {
        return gallery != null && !gallery.getImages().isEmpty() && super.canLaunch(context);
    }

    @Override
    protected Intent buildIntent(Context context) {
        return new Intent(context, PopupActivity.class)
                .putExtra("param.core.contentFragment", PictureDetailsPagerFragment.class.getName())
                .putExtra("param.core.title", "")
                .putExtra("ch.srf.android.component.PICTURE_DETAILS_MODELS", gallery);
    }
}
