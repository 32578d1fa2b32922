/*
 * Wraps Android calls whose availability or signature depends on the API level, branching on
 * Build.VERSION.SDK_INT to use the newer platform call or an older fallback. System bar colors
 * below Lollipop go through SystemBarTintManager, taken from the activity when it implements
 * TranslucentSupport. Resource getters return 0 or null when the context has no resources instead
 * of failing.
 */
package ch.srf.android.core.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.compat.TranslucentSupport;
import ch.srf.android.media.pip.PictureInPictureController;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class Compat {
	public static boolean isDestroyed(Activity activity) {
		return activity.isDestroyed();
	}

	@TargetApi(Build.VERSION_CODES.N)
	public static boolean isInPictureInPictureMode(@NonNull Activity activity) {
		// Before N the state comes from PictureInPictureController instead of the platform.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return activity.isInPictureInPictureMode();
		}

		return PictureInPictureController.isInPictureInPictureMode(activity);
	}
	
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String text) {
		// From N on, legacy mode is passed explicitly; the older overload is used below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
		}
		
		return Html.fromHtml(text);
	}
	
	public static boolean setSupportActionBar(Activity activity, Toolbar toolbar) {
		try {
			// Returns true only for an AppCompatActivity whose toolbar was accepted; an
			// IllegalStateException from AppCompat is logged and gives false.
			if (activity instanceof AppCompatActivity) {
				((AppCompatActivity)activity).setSupportActionBar(toolbar);
				return true;
			}
		}
		catch (java.lang.IllegalStateException ex) {
			LogHelper.log(Compat.class, LogHelper.ERROR, "set support action bar", ex);
		}

		return false;
	}
	
	public static ActionBar getSupportActionBar(Activity activity) {
		if (activity instanceof AppCompatActivity) {
			return ((AppCompatActivity)activity).getSupportActionBar();
		}
		
		return null;
	}

	public static int getStatusBarColor(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return activity.getWindow().getStatusBarColor();
		}
		
		// Below Lollipop the window has no status bar color to read, so black is reported.
		return Color.BLACK;
	}
	
	public static void setStatusBarColor(Activity activity, @ColorInt int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setStatusBarColor(color);
		}
		else {
			SystemBarTintManager systemBarTintManager = null;
			
			// A TranslucentSupport activity supplies its own tint manager, which may be null, in
			// which case nothing is tinted; other activities get a new one.
			if (activity instanceof TranslucentSupport) {
				systemBarTintManager = ((TranslucentSupport)activity).getSystemBarTintManager();
			}
			else {
				systemBarTintManager = new SystemBarTintManager(activity);
			}

			if (systemBarTintManager != null) {
				// Tinting is enabled only for colors that are not fully opaque, e.g. alpha 128
				// enables it while alpha 255 turns it off.
				systemBarTintManager.setStatusBarTintEnabled(Color.alpha(color) < 255);
				systemBarTintManager.setStatusBarTintColor(color);
			}
		}
	}

	public static void setNavigationBarColor(Activity activity, @ColorInt int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			activity.getWindow().setNavigationBarColor(color);
		}
		else {
			SystemBarTintManager systemBarTintManager = null;
			
			if (activity instanceof TranslucentSupport) {
				systemBarTintManager = ((TranslucentSupport)activity).getSystemBarTintManager();
			}
			else {
				systemBarTintManager = new SystemBarTintManager(activity);
			}
			
			if (systemBarTintManager != null) {
				// Same rule as the status bar: the tint is enabled only when alpha is below 255.
				systemBarTintManager.setNavigationBarTintEnabled(Color.alpha(color) < 255);
				systemBarTintManager.setNavigationBarTintColor(color);
			}
		}
	}

	public static void setPadding(View view, int start, int top, int end, int bottom) {
		// The values are treated as start and end, so they swap sides in right-to-left layouts.
		Compat.setPadding(view, start, top, end, bottom, false);
	}
	
	public static void setPadding(View view, int left, int top, int right, int bottom, boolean absolute) {
		// absolute uses left and right as given; otherwise the values are start and end and follow
		// layout direction.
		if (absolute) {
			view.setPadding(left, top, right, bottom);
		}
		else {
			view.setPaddingRelative(left, top, right, bottom);
		}
	}

	public static void setMediaPlaybackRequiresUserGesture(WebView webView, boolean requiresUserAction) {
		webView.getSettings().setMediaPlaybackRequiresUserGesture(requiresUserAction);
	}

	public static void setMixedContentCompatibilityMode(WebView webView) {
		// Does nothing below Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	public static void evaluateJavascript(WebView webView, String script, ValueCallback resultCallback) {
		webView.evaluateJavascript(script, resultCallback);
	}

	public static void setWebContentsDebuggingEnabled(boolean enabled) {
		try {
			// Any Throwable, errors included, is logged and swallowed so the caller continues.
			WebView.setWebContentsDebuggingEnabled(enabled);
		}
		catch (Throwable e) {
			LogHelper.log(Compat.class, LogHelper.ERROR, "set web view debugging", e);
		}
	}
	
	public static void removeRule(RelativeLayout.LayoutParams layoutParams, int rule) {
		layoutParams.removeRule(rule);
	}

	@SuppressWarnings("deprecation")
	public static @ColorInt int getColor(@ColorRes int colorResId, Context context) {
		// 0 is returned without resources; as a ColorInt that is fully transparent black.
		if (context.getResources() == null) {
			return 0;
		}
		
		// From M on the context's theme resolves themed color attributes; earlier the theme-less
		// call is used.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getResources().getColor(colorResId, context.getTheme());
		}

		return context.getResources().getColor(colorResId);
	}

	@SuppressWarnings("deprecation")
	public static ColorStateList getColorStateList(@ColorRes int colorResId, Context context) {
		if (context.getResources() == null) {
			return null;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getResources().getColorStateList(colorResId, context.getTheme());
		}

		return context.getResources().getColorStateList(colorResId);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(@DrawableRes int drawableResId, Context context) {
		if (context.getResources() == null) {
			return null;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return context.getResources().getDrawable(drawableResId, context.getTheme());
		}

		return context.getResources().getDrawable(drawableResId);
	}

	public static String getString(@StringRes int stringResId, Context context) {
		// Returns null when the context has no resources; otherwise the lookup throws for an
		// unknown id.
		if (context.getResources() == null) {
			return null;
		}
		
		return context.getResources().getString(stringResId);
	}
}
