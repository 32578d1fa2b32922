/*
 * Trampoline activity that starts the intent last passed to setTarget, then finishes; with no
 * target it just closes.
 */
package ch.srf.android.media.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import ch.srf.android.core.activity.SrfActivity;

public class CastRouterActivity extends SrfActivity {
	/**
	 * Static, so it is shared by every instance and stays set after use.
	 */
	private static Intent target;

	public static void setTarget(Intent intent) {
		CastRouterActivity.target = intent;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (target != null) {
			startActivity(target);
		}
		finish();
	}
}
