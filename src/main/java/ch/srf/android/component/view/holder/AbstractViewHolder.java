package ch.srf.android.component.view.holder;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * Base of the view holders: keeps the root view they look their views up in.
 */
public abstract class AbstractViewHolder {

    @NonNull
    public final View itemView;

    public AbstractViewHolder(@NonNull View itemView) {
        this.itemView = itemView;
    }
}
