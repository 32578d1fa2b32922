/*
 * Static helpers that read device, display and window state and adjust an activity's system bars,
 * action bar and layout offsets; the class holds no fields, so nothing is kept between calls. Bar
 * sizes come from platform dimension resources looked up by name, and screen sizes from the system
 * display metrics. getViewportBounds adds the status bar and toolbar heights, the translucent
 * methods pair window flags with Compat's bar-color calls, and isLandscape checks configured and
 * requested orientations before confirming with getScreenOrientation. getFileContentFromRaw reads
 * a whole raw resource into memory and returns it as Base64.
 */
package ch.srf.android.core.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.ColorInt;
import androidx.annotation.RawRes;
import androidx.appcompat.app.AppCompatActivity;

import ch.srf.android.R;
import ch.srf.android.core.activity.SrfActivity;
import ch.srf.android.core.helper.LogHelper;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AppUtil {
	/**
	 * Returns the secure ANDROID_ID setting, or null after logging when the resolver throws
	 * SecurityException.
	 */
	public static String getDeviceId(Context context) {
		try {
			return android.provider.Settings.Secure.getString(context.getContentResolver(),  android.provider.Settings.Secure.ANDROID_ID);
		} 
		catch (SecurityException e) {
			LogHelper.log(AppUtil.class, LogHelper.ERROR, "try to get device id", e);
		}

		return null;
	}

	public static int getStatusBarHeight(Activity activity) {
		// getIdentifier returns 0 when the platform has no such dimension, so the check below
		// yields 0 rather than a lookup failure.
		int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return activity.getResources().getDimensionPixelSize(resourceId);
		}

		return 0;
	}

	public static int getNavigationBarHeight(Activity activity) {
		boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
		int navigationBarHeightId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

		// A device with a permanent menu key is treated as having no navigation bar, so 0 is
		// returned even if the resource exists.
		if (navigationBarHeightId > 0 && !hasMenuKey) {
			return activity.getResources().getDimensionPixelSize(navigationBarHeightId);
		}

		return 0;
	}

	public static void showSystemUI(Activity activity) {
		activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}

	public static void hideSystemUI(Activity activity) {
		hideSystemUI(activity, false);
	}

	public static void hideSystemUI(Activity activity, boolean immersive) {
		// Layout flags keep content laid out behind the hidden bars; the flag added below only
		// picks how the bars come back, sticky for immersive=true and plain IMMERSIVE otherwise.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (immersive) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		else {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		activity.getWindow().getDecorView().setSystemUiVisibility(flags);
	}

	public static void showActionBar(Activity activity) {
		// Only AppCompat activities expose a support action bar; any other activity, or one
		// without an action bar, is left unchanged.
		if (activity instanceof AppCompatActivity == false) {
			return;
		}
		
		AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
		if (appCompatActivity.getSupportActionBar() != null) {
			appCompatActivity.getSupportActionBar().show();
		}
	}

	public static void hideActionBar(Activity activity) {
		if (activity instanceof AppCompatActivity == false) {
			return;
		}
		
		AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
		if (appCompatActivity.getSupportActionBar() != null) {
			appCompatActivity.getSupportActionBar().hide();
		}
	}

	public static int getToolBarHeight(AppCompatActivity activity) {
		return getToolBarHeight(activity, 0);
	}

	/**
	 * min_height is in dp and becomes pixels, e.g. 56 at density 2.0 gives 112. It is returned
	 * only when an SrfActivity's toolbar is GONE or when there is no support action bar; a present
	 * action bar's own height replaces it, even if smaller.
	 */
	public static int getToolBarHeight(AppCompatActivity activity, int min_height) {
		int height = 0;

		if (min_height > 0) {
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, min_height, activity.getResources().getDisplayMetrics());
		}
		
		if (activity instanceof SrfActivity) {
			SrfActivity srfActivity = (SrfActivity) activity;
			View toolbar = srfActivity.getToolbar();
			
			if (toolbar != null) {
				// A visible or INVISIBLE toolbar reports its measured height, which is 0 before
				// layout; the action bar below is not consulted once the toolbar exists.
				if (toolbar.getVisibility() != View.GONE) {
					return toolbar.getHeight();
				}
				
				return height;
			}
		}

		if (activity.getSupportActionBar() != null) {
			height = activity.getSupportActionBar().getHeight();
		}

		return height;
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static int getNormalizedScreenWidth() {
		// Converts pixels to dp by dividing by density and rounding, e.g. 1080 / 2.625 = 411.4,
		// giving 411.
		return Math.round(getScreenWidth() / Resources.getSystem().getDisplayMetrics().density);
	}

	public static int getNormalizedAppWidth(Activity activity) {
		// Uses the decor view's current width, which is 0 until the window has been laid out.
		return Math.round(activity.getWindow().getDecorView().getWidth() / Resources.getSystem().getDisplayMetrics().density);
	}

	public static Rect getViewportBounds(AppCompatActivity activity) {
		// The top edge sits below the status bar and toolbar; width and bottom are the full screen
		// size, so the rectangle extends behind any navigation bar.
		int top = getStatusBarHeight(activity) + getToolBarHeight(activity);
		int height = getScreenHeight();
		int width = getScreenWidth();
		
		return new Rect(0, top, width, height);
	}
	
	public static boolean isTranslucentStatusBar(Activity activity) {
		return isFlag(activity.getWindow().getAttributes().flags, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}
	
	public static boolean applyTranslucentMargin(Activity activity, View view, boolean applyPadding) {
		if (AppUtil.isTranslucentStatusBar(activity)) {
			if (applyPadding) {
				// The padding path overwrites all four paddings, leaving only the top non-zero;
				// the margin path requires MarginLayoutParams, otherwise the cast throws, and also
				// resets the other three margins to 0.
				Compat.setPadding(view, 0, AppUtil.getStatusBarHeight(activity), 0, 0);
			}
			else {
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
				params.setMargins(0, AppUtil.getStatusBarHeight(activity), 0, 0);
				view.setLayoutParams(params);
			}
			
			return true;
		}
		
		return false;
	}
	
	public static void unsetTranslucentSystemUI(Activity activity, @ColorInt int color) {
		// Colors are applied before the translucent flags are cleared and the attributes written
		// back.
		Compat.setStatusBarColor(activity, color);
		Compat.setNavigationBarColor(activity, color);
		
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		
		activity.getWindow().setAttributes(attrs);
	}
	
	public static boolean setTranslucentSystemUI(Activity activity, @ColorInt int color) {
		WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;			
		attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		activity.getWindow().setAttributes(attrs);
		
		// The flags were just set, so this re-reads the window attributes; colors are applied and
		// true returned only when the status flag is present.
		if (isTranslucentStatusBar(activity)) {
			Compat.setStatusBarColor(activity, color);
			Compat.setNavigationBarColor(activity, color);
			
			return true;
		}
		
		return false;
	}
	
	public static boolean getAutoRotationEnabled(Context context) {
		// A missing setting counts as 0, so auto-rotation is reported off.
		return android.provider.Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
	}
	
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}
	
	public static boolean isScreenReaderEnabled(Context context) {
		AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// Reports the system-wide accessibility enabled state from AccessibilityManager.
		return manager.isEnabled();
	}

	// 0 and 1 mean portrait, 2 and 3 landscape; the odd value marks a display rotated by 180 or 270 degrees
	public static int getScreenOrientation(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		
		display.getSize(size);
		
		// Width greater than height counts as landscape; rotations 0 and 1 give the even code, 2
		// and 3 the odd one, e.g. a 1920x1080 display at rotation 3 gives 3.
		if (size.x > size.y) {
			if (display.getRotation() < 2) {
				return 2;
			}
			
			return 3;
		}
		
		if (display.getRotation() < 2) {
			return 0;
		}
		
		return 1;
	}
	
	public static boolean isOrientationLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static boolean isTablet(Context context) {
		return ContextUtil.getResourceHelper(context).getBoolean(R.bool.is_tablet_srf_lib);
	}
	
	public static int getDeviceRamKb(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

		activityManager.getMemoryInfo(memoryInfo);

		// Divides total bytes by 1048576, e.g. 4294967296 bytes gives 4096.
		return Math.round((memoryInfo.totalMem / 1048576L));
	}
	
	public static boolean isLandscape(Context context) {
		// The configuration orientation is checked first; for an activity its requested
		// orientation is appended and checked after it.
		int[] orientations = { getOrientation(context) };
		
		if (context instanceof Activity) {
			orientations = ArrayUtils.add(orientations, ((Activity) context).getRequestedOrientation());
		}
		
		// Starts as landscape so that orientations matching no case leave the final decision to
		// the screen check below; a landscape-type value returns true at once, a portrait-type
		// value clears this flag.
		boolean asLandscape = true;

		for (int orientation : orientations) {
			// all other orientations preserve the previous setting
			
			switch (orientation) {
				case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
				case 11: //ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE - to earlier api level
					return true;
					
				case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
				case 12: //ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT - to earlier api level
					asLandscape = false;
			}
		}
		
		// check the actual screen orientation as well
		if (asLandscape) {
			// 2 and 3 are the landscape codes of getScreenOrientation.
			asLandscape = ArrayUtils.contains(new int[] { 2, 3 }, getScreenOrientation(context));
		}
		
		return asLandscape;
	}
	
	public static String getFileContentFromRaw(Context context, @RawRes int resId) {
		// Returns null without opening anything when the context has no resources.
		if (context.getResources() == null) {
			LogHelper.log(AppUtil.class, LogHelper.WARN, "context has no resources");
			return null;
		}
		
		InputStream stream = context.getResources().openRawResource(resId);
		return getFileContentAsBase64(stream);
	}
	
	public static boolean isDarkTheme(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) ==
				Configuration.UI_MODE_NIGHT_YES;
	}
	
	private static String getFileContentAsBase64(InputStream stream) {
		byte[] buffer;
        try {
            // Buffers the whole stream in memory; on IOException it logs and falls through to
            // return null.
            buffer = IOUtils.toByteArray(stream);
            stream.close();
            return Base64.encodeToString(buffer, Base64.NO_WRAP);
        }
        catch (IOException ex) {
            LogHelper.log(AppUtil.class, LogHelper.ERROR, "get file content", ex);
        }
        finally {
			try {
				// Closes the stream on the failure path too; close errors are ignored, including
				// the second close after success.
				if (stream != null) {
					stream.close();
				}
			}
			catch (IOException ignored) {
			}
		}
        
        return null;
	}
	
	public static boolean isFlag(int field, int check_flag) {
		// True only when every bit of check_flag is set, e.g. field 0b0110 with flag 0b0010 is
		// true but with 0b0011 is false; a flag of 0 is always true.
		return (field & check_flag) == check_flag;
	}
}
