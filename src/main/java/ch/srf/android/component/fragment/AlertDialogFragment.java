/*
 * Builds a retained alert dialog whose title, message and two button labels are string resources;
 * create writes the resource ids into the arguments and keeps the two click listeners in fields,
 * and onCreateDialog reads both back when the dialog is built.
 */
package ch.srf.android.component.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {

	private DialogInterface.OnClickListener positiveClickConsumer = null;
	private DialogInterface.OnClickListener negativeClickConsumer = null;

	public static AlertDialogFragment create(@StringRes int title, @StringRes int message, @StringRes int positiveButtonText, @StringRes int negativeButtonText,
											 DialogInterface.OnClickListener onPositiveClickConsumer, DialogInterface.OnClickListener onNegativeClickConsumer) {
		AlertDialogFragment instance = new AlertDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("titleText", title);
		bundle.putInt("bodyText", message);
		bundle.putInt("positiveButtonText", positiveButtonText);
		bundle.putInt("negativeButtonText", negativeButtonText);
		instance.setArguments(bundle);
		// The click listeners live only in fields and not in the arguments. The instance is
		// retained, so it keeps them when its activity is recreated (e.g. rotated); an instance
		// rebuilt after the process died has none.
		instance.setRetainInstance(true);
		instance.negativeClickConsumer = onNegativeClickConsumer;
		instance.positiveClickConsumer = onPositiveClickConsumer;
		return instance;
	}


	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Each id comes from the arguments written by create, so the values survive recreation of
		// the fragment.
		int titleText = getArguments().getInt("titleText");
		int bodyText = getArguments().getInt("bodyText");
		int positiveButtonText = getArguments().getInt("positiveButtonText");
		int negativeButtonText = getArguments().getInt("negativeButtonText");
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// A title id of 0 means no title; the message and both buttons are set unconditionally.
		if (titleText != 0) builder.setTitle(titleText);
		builder.setMessage(bodyText);
		// A null listener still shows the button, and a click on it just dismisses the dialog.
		builder.setPositiveButton(positiveButtonText, positiveClickConsumer);
		builder.setNegativeButton(negativeButtonText, negativeClickConsumer);
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
