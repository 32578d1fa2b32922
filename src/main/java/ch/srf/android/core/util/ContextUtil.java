package ch.srf.android.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.application.SrfApplication;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.support.ActionManagerSupport;
import ch.srf.android.core.intf.support.ActivityLifeCycleSupport;
import ch.srf.android.core.intf.support.ResourceSupport;

import java.util.List;
import java.util.Objects;

import static ch.srf.android.core.helper.LogHelper.log;

/**
 * Context helper.
 * <p>
 * Provides helper functions working with an AndroidContext, e.g. load a resource, get an Activity without having to
 * check the instance.
 *
 */
public class ContextUtil
{
	/** Get the resource helper from a given Context */
	@NonNull
	public static ResourceHelper getResourceHelper(@NonNull Context context)
	{
		// Contexts implementing ResourceSupport share their own helper; any other context gets a
		// new ResourceHelper on every call.
		if (context instanceof ResourceSupport)
		{
			return ((ResourceSupport) context).getResourceHelper();
		}
		else
		{
			return new ResourceHelper(context);
		}
	}

	/** Extract the Activity from a Context which may contain several Contexts (e.g. Activity ← ContextWrapper ← ... ← Context) */
	@NonNull
	public static Activity requireActivity(Context context)
	{
		// Throws NullPointerException when no Activity can be found in the wrapper chain.
		return Objects.requireNonNull(getActivity(context));
	}

	/** Extract the Activity from a Context which may contain several Contexts (e.g. Activity ← ContextWrapper ← ... ← Context) */
	@Nullable
	public static Activity getActivity(@NonNull Context context)
	{
		// Checks the context itself first, then unwraps base contexts one level at a time. The
		// search ends with null once a base context is no longer a ContextWrapper.
		Context c = context;

		if (c instanceof Activity)
		{
			return (Activity) c;
		}
		else if (c instanceof SrfApplication && ((SrfApplication) c).getActivity() != null)
		{
			return ((SrfApplication) c).getActivity();
		}
		else
		{
			while (c instanceof ContextWrapper)
			{
				c = ((ContextWrapper) c).getBaseContext();

				if (c instanceof Activity)
				{
					return (Activity) c;
				}
				else if (c instanceof SrfApplication && ((SrfApplication) c).getActivity() != null)
				{
					return ((SrfApplication) c).getActivity();
				}
			}
		}

		return null;
	}

	/** Is a service running?
	 *
	 * @param context the Context
	 * @return true if is running
	 */
	public static boolean isServiceRunning(@NonNull Context context, @NonNull Class<?> clazz)
	{

		// Only Activity contexts are checked; any other context reports false even if the service
		// is running.
		if (!(context instanceof Activity))
		{
			return false;
		}

		final ActivityManager manager = (ActivityManager) ((Activity) context).getSystemService(Context.ACTIVITY_SERVICE);

		if (null == manager)
		{
			return false;
		}

		// Integer.MAX_VALUE asks for every running service, so none is cut off by the limit.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

		if (services != null)
		{
			for (ActivityManager.RunningServiceInfo service : services)
			{
				// Matches on the fully qualified class name, so any running service of that class
				// counts, in any process the list includes.
				if (clazz.getName().equals(service.service.getClassName()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/** Is activity in foreground (not onActivityStopped)
	 *
	 * @param context the Context
	 * @return true if is in foreground
	 */
	public static boolean isForeground(@NonNull Context context)
	{
		return ! isBackground(context);
	}

	/** Is activity in background (onActivityStopped)
	 *
	 * @param context the Context
	 * @return true if is in background
	 */
	public static boolean isBackground(@NonNull Context context)
	{
		// Contexts without lifecycle support are never reported as background, so they always
		// count as foreground.
		if (context instanceof ActivityLifeCycleSupport)
		{
			String state = ((ActivityLifeCycleSupport) context).getLifeCycleHelper().getState();

			// A saved instance state counts as background too, as well as a stopped activity.
			return "onActivityStopped".equals(state) || "onActivitySaveInstanceState".equals(state);
		}

		return false;
	}

	/** Run if context is in foreground (see {@link ContextUtil#isForeground(Context)}) or postpone runnable to "onActivityResumed"
	 *
	 * @param context  the Context
	 * @param runnable to run
	 */
	public static void runInForeground(@NonNull Context context, @NonNull Runnable runnable)
	{
		// Contexts without ActivityLifeCycleSupport count as foreground, so for them the runnable
		// runs immediately on the calling thread.
		if (isForeground(context))
		{
			runnable.run();
		}
		else if (context instanceof ActivityLifeCycleSupport)
		{
			((ActivityLifeCycleSupport) context).getLifeCycleHelper()
				.pushCallback("onActivityResumed", runnable, true);
		}
		else
		{
			log(ContextUtil.class, LogHelper.ERROR, "Context hast to be an instance of ActivityLifeCycleSupport");
		}
	}

	/** Returns if context has finished (or was destroyed) - like isFinishing and isDestroyed
	 *
	 * @param context the Context (supported is an Activity)
	 * @return boolean if Context is obsolete or not
	 */
	public static boolean isObsolete(@Nullable Context context)
	{
		// A null context counts as obsolete, so callers can pass a possibly cleared reference.
		if (null == context)
		{
			return true;
		}
		else if (context instanceof Activity)
		{
			return ((Activity) context).isFinishing() || Compat.isDestroyed((Activity) context);
		}

		// Contexts other than activities are never treated as obsolete.
		return false;
	}

	/** Get the ActionManager from the context.
	 *
	 * @return ActionManager
	 */
	@Nullable
	public static ActionManager getActionManager(@NonNull Context context)
	{
		if (context instanceof ActionManagerSupport)
		{
			return  ((ActionManagerSupport) context).getActionManager();
		}

		return null;
	}

	/** Get the referrer action which was responsible for this Context.
	 *
	 * @param context Android context
	 * @return referrer action or null
	 */
	@Nullable
	public static Referrer getReferrer(@NonNull Context context)
	{
		if (context  instanceof ActivityLifeCycleSupport) {
			return ((ActivityLifeCycleSupport)context).getLifeCycleHelper().getReferrer();
		}

		return null;
	}

	/** Returns a meta data item of a BroadcastReceiver from the Manifest file.
	 *
	 * @param context Context
	 * @param name meta data key
	 * @param receiverClass BroadcastReceiver class
	 * @return the corresponding value
	 */
	@Nullable
	public static String getReceiverMetaAsString(@NonNull Context context, @NonNull String name, @NonNull Class<?> receiverClass)
	{
		String value = null;

		// Any failure here, including a missing receiver or absent meta data, leaves value null
		// and leads to the warning below.
		try
		{
			PackageManager pm = context.getPackageManager();

			ComponentName componentName = new ComponentName(context, receiverClass);

			ActivityInfo info = pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);

			// metaData is null when the receiver declares no meta data; the resulting exception is
			// caught below.
			value = info.metaData.getString(name);
		}
		catch (Exception e)
		{
			// missing receiver or meta data is reported below
		}

		if (value == null)
		{
			log(Srf.class, LogHelper.WARN, "no meta data in Manifest.xml - add ''<meta-data android:name=\"{0}\" android:value=\"MY_VALUE\"/>'' to your Manifest.xml", name);
		}

		return value;
	}

	/** Force Keep Screen On
	 * @param context Context
	 * @param keepOn true if keep on is desired
	 */
	public static void setKeepScreenOn(@NonNull Context context, boolean keepOn)
	{
		if (context instanceof Activity)
		{
			if (keepOn)
			{
				((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	/** start a activity with intent but be sure that intent new task flag is set if context is not an activity but a widget for example
	 *
	 * @param context Context
	 * @param i Intent
	 */
	public static void startActivity(@NonNull Context context, @NonNull Intent i)
	{
		// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, or
		// Android throws. The flag is added to the caller's intent object itself.
		if(! (context instanceof Activity))
		{
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(i);
	}
}
