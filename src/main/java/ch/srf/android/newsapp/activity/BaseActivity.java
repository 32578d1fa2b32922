/*
 * Shared activity base that manages menu fragments keyed by position, the toolbar toggle and
 * title, the toolbar elevation and border, and an offline banner. Opening and closing a menu both
 * go through doToggleMenu. On open it adds or shows the fragment in the content container,
 * flattens the toolbar and hides the banner; on close it reverses those steps and checks
 * connectivity again. The elevation default is captured once in onConfigProvided and reused by
 * restoreToolbarElevation, except while the banner is visible. A static flag shared across
 * instances records whether a main activity is alive, so back navigation from other screens can
 * relaunch it.
 */
package ch.srf.android.newsapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.core.activity.FragmentDelegate;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.NetworkUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.command.ShowMain;
import ch.srf.android.newsapp.activity.inflate.ScreenOrientation;
import ch.srf.android.newsapp.fragment.MenuFragment;
import ch.srf.android.newsapp.util.SettingsUtil;
import ch.srf.android.newsapp.view.ToolbarToggle;

import com.google.android.material.tabs.TabLayout;

import java.io.Serializable;

public abstract class BaseActivity<T extends Serializable> extends BottomNavigationActivity<T> implements ToolbarToggle.OnToggleListener {
	/**
	 * Shared across all instances; every inflater returned by getLayoutInflater applies the
	 * ScreenOrientation customisation to TabLayout views.
	 */
	private static final LayoutInflaterBuilder layoutInflaterBuilder = new LayoutInflaterBuilder()
			.customize(TabLayout.class, new ScreenOrientation());

	/**
	 * Static, so it spans activity instances: any main activity sets it in onCreate, a main
	 * activity clears it in onDestroy, and the back handler of non-main activities reads it.
	 */
	private static boolean isMainRunning;

	private ToolbarToggle toolbarToggle;
	private boolean showTitleInToolbar = true;
	/**
	 * Menu state per position; position 0 is the menu bound to the toolbar toggle and the back
	 * key.
	 */
	private SparseArray<MenuHandle> menuFragments = new SparseArray<>();
	private TextView errorMessage;

	/**
	 * -1 means not yet captured; onConfigProvided replaces it with the toolbar's elevation, or
	 * with 0 below Lollipop.
	 */
	private float toolbarElevationDefault;
	private View toolbarBorder;

	private boolean isMain;

	/**
	 * Night mode bits recorded in onCreate and compared in onConfigurationChanged to detect a
	 * switch.
	 */
	private int nightModeFlags;

	public BaseActivity(final int toolbarLayout, final int layoutId, final int bottomNavigationLayoutId) {
		super(toolbarLayout, layoutId, bottomNavigationLayoutId);
	}

	public BaseActivity(final int toolbarLayout, final int layoutId, final int bottomNavigationLayoutId, final boolean isMain) {
		super(toolbarLayout, layoutId, bottomNavigationLayoutId, isMain);
	}

	public void setMain(boolean main) {
		isMain = main;
	}

	public boolean isMain() {
		return isMain;
	}

	@Override
	protected void onConstruct() {
		toolbarElevationDefault = -1f;
	}

	@Override
	public void onConfigurationChanged(@NonNull final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Restart the app when the night mode has changed (phones only).
		final int newNightModeFlags = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
		final boolean nightModeChanged = (nightModeFlags != newNightModeFlags);

		// On tablets a night mode switch gets no special handling here; on phones the launch
		// activity is started again with a cleared task.
		if (!AppUtil.isTablet(this) && nightModeChanged) {
			LogHelper.log(this, LogHelper.DEBUG, "Night mode change detected. Restarting activity.");

			final Context context = getApplicationContext();

			// set setting for darkModeEnabled, to apply next restart.
			SettingsUtil.applyDarkModeEnabled(context);

			// get main activity and restart it
			final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// getLaunchIntentForPackage returns null when the package has no launcher activity,
			// and then no restart happens.
			if (intent != null) {
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(intent);
			}
		}
	}

	public void setShowTitleInToolbar(final boolean showTitleInToolbar) {
		this.showTitleInToolbar = showTitleInToolbar;

		if(this.toolbarToggle != null) {
			this.toolbarToggle.setTitle(isShowTitleInToolbar() ? getTitle() : null);
		}
	}

	public boolean isShowTitleInToolbar() {
		return this.showTitleInToolbar;
	}

	public FragmentDelegate<Fragment> getFragmentDelegate() {
		return this.fragmentDelegate;
	}

	public MenuFragment getMenuFragment(int position) {
		MenuHandle menuHandle = menuFragments.get(position);
		return menuHandle != null ? menuHandle.menuFragment : null;
	}

	/**
	 * Replaces any handle already at this position, so the new handle starts closed and not added.
	 * Registering position 0 also shows and enables the toolbar toggle and routes its taps to
	 * onToggle.
	 */
	public MenuHandle setMenuFragment(int position, MenuFragment menuFragment) {
		menuFragments.put(position, new MenuHandle(menuFragment));

		if(position == 0 && toolbarToggle != null) {
			toolbarToggle.setMenuEnabled(true);
			toolbarToggle.setVisibility(View.VISIBLE);
			toolbarToggle.setOnToggleListener(this);
		}

		return menuFragments.get(position);
	}

	public float getToolbarElevationDefault() {
		return toolbarElevationDefault;
	}

	public void setToolbarElevationDefault(float default_) {
		toolbarElevationDefault = default_;
	}

	/**
	 * From Lollipop on, the border under the toolbar is shown only at elevation 0: for example 0
	 * shows it and 4 hides it, since a raised bar already casts a shadow. Older versions always
	 * show the border.
	 */
	public void setToolbarElevation(float height) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(getSupportActionBar() != null) {
				getSupportActionBar().setElevation(height);
			}

			if(toolbarBorder != null) {
				toolbarBorder.setVisibility(height != 0 ? View.GONE : View.VISIBLE);
			}
		} else if(toolbarBorder != null) {
			toolbarBorder.setVisibility(View.VISIBLE);
		}
	}

	public void restoreToolbarElevation() {
		// Skipped while the default is still uncaptured (-1) or while the offline banner is
		// visible, because the banner keeps the toolbar flat.
		if (toolbarElevationDefault != -1f && !isErrorMessage()) {
			setToolbarElevation(getToolbarElevationDefault());
		}
	}

	public boolean isErrorMessage() {
		return errorMessage != null && errorMessage.getVisibility() == View.VISIBLE;
	}

	public boolean isMenuOpened(int position) {
		MenuHandle menuHandle = menuFragments.get(position);
		return menuHandle != null && menuHandle.isOpened ;
	}

	public void hideMenu(int position) {
		if(isMenuOpened(position)) {
			doToggleMenu(position);
		}
	}

	public void showMenu(int position) {
		if(!isMenuOpened(position)) {
			doToggleMenu(position);
		}
	}

	/**
	 * Does nothing for a position without a handle. Opening flattens the toolbar, hides the
	 * banner, adds the fragment to the content container the first time or just shows it later,
	 * forces the title into the toolbar and disables the toggle. Closing hides the fragment,
	 * restores the elevation unless the banner is showing, and re-enables the toggle only when a
	 * position 0 menu exists. It then checks connectivity again.
	 */
	public void doToggleMenu(int position) {
		final MenuHandle menuHandle = menuFragments.get(position);
		if(menuHandle == null) {
			return;
		}
		if(!menuHandle.isOpened) {
			hideNotConnectedMessage();
			setToolbarElevation(0);

			if(menuHandle.isAdded) {
				getSupportFragmentManager().beginTransaction().show(getMenuFragment(position)).commitAllowingStateLoss();
			} else {
				getSupportFragmentManager().beginTransaction().add(R.id.layout_content_container, getMenuFragment(position)).commitAllowingStateLoss();
				// isAdded keeps later opens from adding the same fragment a second time.
				menuHandle.isAdded = true;
			}

			menuHandle.isOpened = true;

			setShowTitleInToolbar(true);

			if(toolbarToggle != null) {
				toolbarToggle.setMenuEnabled(false);
			}
		} else {
			if(errorMessage == null || View.GONE == errorMessage.getVisibility()) {
				restoreToolbarElevation();
			}
			getSupportFragmentManager().beginTransaction().hide(getMenuFragment(position)).commit();
			menuHandle.isOpened = false;
			if(toolbarToggle != null) {
				toolbarToggle.setMenuEnabled(getMenuFragment(0) != null);
			}
			showNotConnectedMessage();
		}

		if(toolbarToggle != null) {
			// The toggle shows the collapsed state exactly when the menu is closed.
			toolbarToggle.syncToggleState(!menuHandle.isOpened);
		}
	}

	@Override
	public void onToggle(final ToolbarToggle toggleView, final boolean collapsed) {
		// Every tap on the toolbar toggle flips menu 0, whatever the collapsed value is.
		doToggleMenu(0);
	}

	private void hideNotConnectedMessage() {
		if (errorMessage != null) {
			errorMessage.setVisibility(View.GONE);
			// Removes the top padding that showNotConnectedMessage reserves for the banner.
			getContentView().setPadding(0, 0, 0, 0);
			restoreToolbarElevation();
		}
	}

	private void showNotConnectedMessage() {
		if (errorMessage != null) {
			// When connected this falls through to hiding the banner, so the same call also clears
			// the banner once connectivity returns.
			if (NetworkUtil.isConnected(this)) {
				hideNotConnectedMessage();
			} else {
				setToolbarElevation(0);
				// Pushes the content down by the banner height so the banner does not cover it,
				// and raises the banner to the default toolbar elevation while the toolbar itself
				// goes flat.
				Compat.setPadding(getContentView(), 0, (int) (getResourceHelper().getDimen(R.dimen.error_message_height)), 0, 0);
				if (errorMessage != null) {
					ViewCompat.setElevation(errorMessage, getToolbarElevationDefault());
					errorMessage.setVisibility(View.VISIBLE);
				}
				if (toolbarBorder != null) {
					toolbarBorder.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(!isMain()) {
			// When no main activity is alive, back from a non-main screen launches the main screen
			// with a reverse transition, finishes this one and consumes the press; otherwise it
			// returns false and does not consume it.
			addOnBackPressListener(() -> {
				if(!isMainRunning) {
					new ShowMain()
							.newTask()
							.toFront()
							.rightToLeft()
							.reverseLeftToRight()
							.reverse(true)
							.refer(new Referrer(this, "Back-Navigation"))
							.launch(this);
					this.finish();
					return true;
				}

				return false;
			});
		}

		toolbarToggle = findViewById(R.id.toolbar_menu_toggle);
		if(toolbarToggle != null) {
			toolbarToggle.setMenuEnabled(false);
		}
		toolbarBorder = findViewById(R.id.layout_border_top);
		if(toolbarBorder != null) {
			toolbarBorder.setVisibility(View.VISIBLE);
		}

		// Once any main activity has been created, the flag stays true until a main activity is
		// destroyed.
		isMainRunning = isMainRunning || isMain();

		nightModeFlags = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
	}

	@Override
	public void onConfigProvided(final BeanContext beanContext) {
		super.onConfigProvided(beanContext);

		toolbarToggle = findViewById(R.id.toolbar_menu_toggle);
		if(toolbarToggle != null) {
			// The toggle is visible and enabled only if a position 0 menu has already been
			// registered at this point.
			boolean hasContent = getMenuFragment(0) != null ;
			toolbarToggle.setVisibility(hasContent ? View.VISIBLE : View.GONE);
			toolbarToggle.setVisibileWhenTitle(true);
			toolbarToggle.setMenuEnabled(hasContent);
		}
		errorMessage = findViewById(R.id.layout_error_message);
		toolbarBorder = findViewById(R.id.layout_border_top);
		// Captured only once, so a subclass that set a default beforehand, such as 0, keeps it.
		if (getToolbarElevationDefault() == -1f) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// store default resting AppBar elevation
				setToolbarElevationDefault(getToolbar().getElevation());
			} else {
				setToolbarElevationDefault(0);
			}
		}

		setToolbarElevation(getToolbarElevationDefault());
		showNotConnectedMessage();
	}

	@Override
	public void setTitle(final int titleId) {
		if (toolbarToggle != null) {
			// While the title is shown in the toolbar the toggle is excluded from accessibility;
			// otherwise it is left to automatic handling.
			if(isShowTitleInToolbar()) {
				toolbarToggle.setTitle(titleId);
				toolbarToggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			} else {
				toolbarToggle.setTitle(null);
				toolbarToggle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
			}
		}
		super.setTitle(titleId);
	}

	@Override
	public void setTitle(final CharSequence title) {
		if(toolbarToggle != null) {
			toolbarToggle.setTitle(isShowTitleInToolbar() ? title : null);
		}
		super.setTitle(title);
	}

	@NonNull
	@Override
	public LayoutInflater getLayoutInflater() {
		// Each call builds a new inflater for this activity from the shared builder.
		return layoutInflaterBuilder.from(this).build();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open position 0 menu, unless the toggle exists and is disabled.
		if(isMenuOpened(0) && (toolbarToggle == null || toolbarToggle.isEnabled())) {
			doToggleMenu(0);
			return;
		}

		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();

		if(fragmentDelegate == null) {
			// Created on the first start and bound to the content container; onDestroy disposes it
			// and sets the field back to null.
			fragmentDelegate = new FragmentDelegate<>(this, R.id.layout_content_container);
		}

		showNotConnectedMessage();

		// A start that refers to itself closes menu 0.
		if(getLifeCycleHelper().isSelfReferrer()) {
			hideMenu(0);
		}

		// A start without a referrer is treated as a return from the background.
		if(getLifeCycleHelper().getReferrer() == null) {
			onResumedFromBackground();
		}
	}

	@Override
	protected void onDestroy() {
	    if(fragmentDelegate != null) {
	    	fragmentDelegate.dispose();
	    	fragmentDelegate = null;
		}

	    if(isMain()) {
	    	isMainRunning = false;
		}

		super.onDestroy();
	}

	@Override
	public void onEventBusEvent(final EventBus.Event event) {
		super.onEventBusEvent(event);

		// Each connectivity change event makes the activity re-evaluate the offline banner.
		if("event.core.connectivityChanged".equals(event.getName())) {
			showNotConnectedMessage();
		}
	}

	/**
	 * Hook for subclasses, called from onStart when there is no referrer; it does nothing by
	 * default.
	 */
	protected void onResumedFromBackground() {

	}

	/**
	 * isAdded tracks whether the fragment has been added to the fragment manager, and isOpened
	 * whether it is currently shown.
	 */
	static class MenuHandle {
		MenuFragment menuFragment;
		boolean isAdded;
		boolean isOpened;

		MenuHandle(final MenuFragment menuFragment) {
			this.menuFragment = menuFragment;
		}
	}
}
