/*
 * Hosts a LibsSupportFragment's view inside an AbstractFragment by calling the wrapped fragment's
 * view callbacks directly, instead of adding it to a fragment manager.
 */
package ch.srf.android.component.fragment;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.R;

import com.mikepenz.aboutlibraries.ui.LibsSupportFragment;

public class LibsWrapperFragment extends AbstractFragment {

	private LibsSupportFragment libsSupportFragment;

	public static LibsWrapperFragment fragmentFor(LibsSupportFragment libsSupportFragment) {
		return new LibsWrapperFragment(libsSupportFragment);
	}

	private LibsWrapperFragment(LibsSupportFragment libsSupportFragment) {
		this.libsSupportFragment = libsSupportFragment;
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View convertView) {
		// The inflater is cloned with a MaterialComponents theme wrapper, so the library's layouts
		// inflate under that theme whatever the host theme is; convertView is ignored and a new
		// view is built each time.
		LayoutInflater libsInflater = inflater.cloneInContext(new ContextThemeWrapper(inflater.getContext(), R.style.Theme_MaterialComponents));
		return libsSupportFragment.onCreateView(libsInflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		libsSupportFragment.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void onDestroyNonRecyclable() {
		super.onDestroyNonRecyclable();
		// The wrapped fragment's view is torn down only on non-recyclable destroy, after
		// AbstractFragment has disposed its ActionManager.
		libsSupportFragment.onDestroyView();
	}
}
