package ch.srf.android.core.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Utility on fragments
 */
public class FragmentUtil
{
	/**
	 * Goes through the activity's FragmentFactory when there is one, so custom factories apply.
	 * Otherwise it falls back to the public no-argument constructor. Any failure is rethrown as
	 * Fragment.InstantiationException.
	 */
	@NonNull
	public static <T extends Fragment> T instantiateFragment(@NonNull Context context, @NonNull Class<T> fragmentClass, @Nullable Bundle args)
	{
		Fragment fragment = null;

		try
		{
			String className = fragmentClass.getName();

			Activity activity = ContextUtil.getActivity(context);

			if (activity instanceof FragmentActivity)
			{
				fragment = ((FragmentActivity) activity).getSupportFragmentManager().getFragmentFactory().instantiate(context.getClassLoader(), className);
			}

			if (fragment == null)
			{
				fragment = fragmentClass.getConstructor().newInstance();
			}

			if (args != null)
			{
				// The app's class loader is set so Parcelable arguments of app classes can be
				// unmarshalled.
				args.setClassLoader(context.getClassLoader());

				fragment.setArguments(args);
			}
		}
		catch (Exception e)
		{
			throw new Fragment.InstantiationException("failed to instantiate fragment: " + fragmentClass, e);
		}

		return (T) fragment;
	}

	/** Is a fragment visible within visible viewport (no fragment in backstack above it or above one of it's parents).
	 *
	 * @param fragment to check
	 *
	 * @return true if fragment is in visible viewport
	 */
	public static boolean isInViewport(@NonNull Fragment fragment)
	{
		// A fragment that is not attached to an activity is never in the viewport.
		if (fragment.getActivity() == null)
		{
			return false;
		}

		FragmentManager fragmentManager = fragment.getParentFragmentManager();

		Fragment topFragment = FragmentUtil.getTopFragment(fragmentManager);

		if (topFragment != fragment)
		{
			return false;
		}

		// Walks up the parent chain: the fragment is visible only if every ancestor is the top fragment
		// of its own manager.
		Fragment parent = fragment.getParentFragment();

		while (parent != null)
		{
			topFragment = FragmentUtil.getTopFragment(parent.getParentFragmentManager());

			if (topFragment != parent)
			{
				return false;
			}

			parent = parent.getParentFragment();
		}

		return true;
	}

	/**
	 * Returns null when the manager holds no fragments.
	 */
	@Nullable
	public static Fragment getTopFragment(@NonNull FragmentManager fragmentManager)
	{
		int count = fragmentManager.getBackStackEntryCount();
		Fragment fragment;
		if (count > 0)
		{
			// The top back stack entry is resolved by its name used as a fragment tag. This only
			// finds a fragment if the transaction used the same string as tag and back stack name;
			// otherwise the result is null.
			FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(count - 1);

			fragment = fragmentManager.findFragmentByTag(entry.getName());
		}
		else
		{
			List<Fragment> fragments = fragmentManager.getFragments();

			// Without a back stack, the last fragment in the manager's list is taken as the top.
			fragment = fragments.size() > 0 ? fragments.get(fragments.size()-1) : null;
		}

		return fragment;
	}
}
