/*
 * Binds the dialog parts of an inflated layout by id. The root counts as the dialog when it
 * carries the dialog id. Each field is null when the layout lacks that id.
 */
package ch.srf.android.component.view.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.srf.android.R;

public class DialogViewHolder extends AbstractViewHolder {

    public View dialog;
    public TextView dialogButton1;
    public TextView dialogButton2;
    public TextView dialogMessage;
    public ImageView dialogIcon;

    public DialogViewHolder(View view) {
        super(view);
        // Uses the root itself when it is the dialog, otherwise the descendant with that id.
        dialog = view.getId() == R.id.srflib_dialog ? view : view.findViewById(R.id.srflib_dialog);
        dialogButton1 = view.findViewById(R.id.srflib_dialog_btn_1);
        dialogButton2 = view.findViewById(R.id.srflib_dialog_btn_2);
        dialogMessage = view.findViewById(R.id.srflib_dialog_text);
        dialogIcon = view.findViewById(R.id.srflib_dialog_icon);
    }

}
