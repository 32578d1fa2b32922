/*
 * Drives the bookmark toggle in the toolbar. A Model holding an article id is bound to the
 * bookmark menu item, and each view or model change asks the bookmark reducer asynchronously
 * whether the article is bookmarked, then updates the model flag, icon and title. Running the
 * action adds or deletes the bookmark, updating the UI optimistically. A nested delegate shows a
 * one-time tooltip under the menu item, driven by a stored setting. A web view adapter binds a
 * fresh Model whenever a loading page is an article deeplink.
 */
package ch.srf.android.newsapp.action;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.util.TooltipBuilder;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.action.AbstractActionAdapter;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.Disposeable;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.analytics.BookmarkClickHiddenEvent;
import ch.srf.android.newsapp.analytics.TooltipEvent;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.util.DeeplinkUtil;

public class BookmarkAdapter extends AbstractActionAdapter<BookmarkAdapter.Model, MenuItem> implements Disposeable {

	/**
	 * Tooltip group passed to show and destroy; the open handler counts the tooltips in this
	 * group.
	 */
	public static String TOOLTIP_GROUP = "tooltip-group-toolbar";

	/**
	 * Loads the tooltip setting at construction. A true value shows the tooltip below the menu
	 * item, and closing the tooltip stores false so that later loads hide it.
	 */
	static class TooltipDelegate implements Disposeable {

		/**
		 * Runnable returned by show, run once on dispose to remove the tooltip.
		 */
		Runnable dismissTooltip;
		TooltipBuilder.TooltipManager tooltipManager;
		Handler handler;

		private String tooltipGroup;
		private Setting setting;
		private int menuItemId;
		private View menuItemView;
		private Activity activity;

		TooltipDelegate(String settingKey, String tooltipGroup, @IdRes int menuItemId, Activity activity) {
			this.activity = activity;
			this.tooltipGroup = tooltipGroup;
			this.menuItemId = menuItemId;
			// Created without a looper argument, so it posts to the constructing thread's looper;
			// used only for layout retries.
			handler = new Handler();
			BeanConfig.getSettingsReducer(this.activity)
					.getSetting(settingKey, new Callback2<>(this::onSettingLoaded));
		}

		void showTooltip() {
			if ( menuItemView == null ) {
				menuItemView = activity.findViewById(menuItemId);
			}
			// The menu item view may not be laid out yet, retry shortly
			if ( menuItemView == null ) {
				// Retries every 20 ms with no limit until the view exists; dispose cancels pending
				// retries.
				handler.postDelayed(this::showTooltip, 20L);
				return;
			}
			dismissTooltip = new TooltipBuilder()
					.in(activity)
					.below(menuItemView)
					.onOpen(this::onOpenTooltip)
					.onClose(this::onCloseTooltip)
					.withText(R.string.activity_bookmark_tooltip)
					.show(tooltipGroup);
		}

		void hideTooltip() {
			// The manager is known only after a tooltip has opened, so hiding before that does
			// nothing.
			if ( tooltipManager == null ) {
				return;
			}
			onCloseTooltip(tooltipManager);
		}

		Setting onSettingLoaded(Setting setting) {
			this.setting = setting;
			if ( setting.getBoolean() ) {
				showTooltip();
			} else {
				hideTooltip();
			}
			return setting;
		}

		void onOpenTooltip(TooltipBuilder.TooltipManager manager) {
			this.tooltipManager = manager;

			ResourceHelper resources = ContextUtil.getResourceHelper(activity);

			// Publishes the event only when this group holds exactly one tooltip.
			if ( this.tooltipManager.size(tooltipGroup) == 1 ) {
				TooltipEvent event = new TooltipEvent(resources.getString(R.string.activity_bookmark_tooltip));
				event.publish(activity);
			}
		}

		void onCloseTooltip(TooltipBuilder.TooltipManager manager) {
			// Without a loaded setting nothing can be persisted, so the close is ignored and the
			// group is not destroyed.
			if ( setting == null ) {
				return;
			}
			setting.setValue(Boolean.FALSE);
			BeanConfig.getSettingsReducer(activity)
					.setSetting(setting, new Callback2<>((s) -> null));
			manager.destroy(tooltipGroup);
		}

		@Override
		public void dispose() {
			// A null token removes every pending retry posted by this handler.
			handler.removeCallbacksAndMessages(null);
			if ( dismissTooltip != null ) {
				dismissTooltip.run();
				dismissTooltip = null;
			}
		}
	}

	private TooltipDelegate tooltipDelegate;

	private Context context;
	private MenuItem menuItem;

	public BookmarkAdapter(Context context) {
		this.context = context;
	}

	@Override
	public boolean isEnabled() {
		// Disabled until a model is bound.
		return model != null;
	}

	@Override
	public void run() {
		if ( isBookmarked() ) {
			deleteBookmark();
		} else {
			addBookmark();
		}
	}

	@Override
	protected void onViewChanged(MenuItem newView, MenuItem oldView) {
		super.onViewChanged(newView, oldView);

		this.menuItem = newView;
		checkBookmarkState();

		if ( tooltipDelegate == null ) {
			// Created once, on the first view change. The context must be an Activity, both for
			// this cast and for finding the menu view.
			tooltipDelegate = new TooltipDelegate("tooltipBookmarkEnabled", TOOLTIP_GROUP, R.id.menu_btn_bookmark, (Activity)context);
		}
	}

	@Override
	protected void onModelChanged(Model oldModel, Model newModel) {
		super.onModelChanged(oldModel, newModel);
		checkBookmarkState();
	}

	@Override
	protected void onModelUnchanged(Model newModel) {
		super.onModelUnchanged(newModel);
		checkBookmarkState();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Clicking hides the tooltip, which also persists the disabled setting once the tooltip
		// has opened.
		tooltipDelegate.hideTooltip();
		return super.onMenuItemClick(item);
	}

	@Override
	public void dispose() {
		tooltipDelegate.dispose();
	}

	private void checkBookmarkState() {
		// The reducer answers with a long, and any value above zero counts as bookmarked, so 0
		// gives the plain icon and the add title. The update arrives later through the callback.
		if ( model != null ) {
			BeanConfig.bookmarkReducerBean.get(context)
					.isBookmarked(model.getArticleId(), new Callback2<>((l) -> {
						setBookmarked(l > 0L);
						return l;
					}));
		}
	}

	private void setBookmarked(boolean bookmarked) {

		// Keeps an attached entity's deleted flag opposite to the bookmarked flag.
		Bookmark bookmark = getBookmark();
		if ( bookmark != null ) {
			bookmark.setDeleted(!bookmarked);
		}
		model.setBookmarked(bookmarked);
		// The titles double as accessibility names and name the action the next tap performs.
		if ( menuItem != null ) {
			menuItem.setIcon(bookmarked ? R.drawable.bookmarksmall_icon_android_active :
					R.drawable.bookmarksmall_icon_android);
			if (bookmarked) {
				menuItem.setTitle(R.string.toolbar_action_bookmark_delete_accessibility_name);
			} else {
				menuItem.setTitle(R.string.toolbar_action_bookmark_add_accessibility_name);
			}
		}
	}

	private void addBookmark() {
		// The UI is updated before the reducer call. If creating fails, the error callback reverts
		// it; analytics for a new bookmark are sent only on success.
		setBookmarked(true);
		Bookmark bookmark = getBookmark();
		if ( bookmark != null ) {
			BeanConfig.bookmarkReducerBean.get(context).updateBookmark(bookmark, new Callback2<>((b) -> b));
			sendAnalytics(true);
		} else {
			BeanConfig.bookmarkReducerBean.get(context).createBookmark(model.getArticleId(),
					new Callback2<>((s) -> {
						sendAnalytics(true);
						return s;
					}, (e) -> {
						setBookmarked(false);
						return e;
					}));
		}
	}

	private void sendAnalytics(boolean isBookmarked) {
		BookmarkClickHiddenEvent event = new BookmarkClickHiddenEvent(new BookmarkClickHiddenEvent.Dto(isBookmarked));
		event.publish(context);
	}

	private void deleteBookmark() {
		// Deletion is optimistic, and analytics are sent without waiting for the reducer result.
		setBookmarked(false);
		BeanConfig.bookmarkReducerBean.get(context).deleteBookmark(model.getArticleId(), new Callback2<>((s) -> s));
		sendAnalytics(false);
	}

	private boolean isBookmarked() {
		return this.model != null && this.model.isBookmarked();
	}

	private Bookmark getBookmark() {
		return this.model != null ? this.model.getEntity() : null;
	}

	/**
	 * Bound to the action once per article; setBookmarked keeps the flag in sync.
	 */
	public static class Model {
		private String articleId;
		private boolean bookmarked;
		private Bookmark entity;

		public Model(String articleId) {
			setArticleId(articleId);
		}

		public boolean isBookmarked() {
			return bookmarked;
		}

		public void setBookmarked(boolean bookmarked) {
			this.bookmarked = bookmarked;
		}

		public String getArticleId() {
			return articleId;
		}

		public void setArticleId(String articleId) {
			this.articleId = articleId;
		}

		public Bookmark getEntity() {
			return entity;
		}
	}

	public static class WebViewActionAdapter extends ActionAdapter {
		private WebViewFragment webViewFragment;

		public WebViewActionAdapter(WebViewFragment webViewFragment) {
			this.webViewFragment = webViewFragment;
		}

		@Override
		public void onPageLoadStart(TypedUri uri) {
			super.onPageLoadStart(uri);
			// Binding happens only when the current fragment is a web view fragment, the URI is an
			// article deeplink and a bookmark action is registered; otherwise nothing is bound
			// here.
			if ( uri != null ) {
				Fragment fragment = webViewFragment.getCurrentFragment();
				if ( fragment instanceof WebViewFragment ) {
					try {
						if (DeeplinkUtil.isArticle(uri)) {
							Article article = (Article) Deeplink.toSchemaObject(uri);
							ActionManager actionManager = ((WebViewFragment)fragment).getActionManager();
							if (actionManager.hasAction(R.id.menu_btn_bookmark)) {
								actionManager.<Model, MenuItem>getAction(R.id.menu_btn_bookmark)
										.bind(new Model(Long.valueOf(article.getId()).toString()));
							}
						}
					} catch (SchemaParserException e) {
						// A deeplink that fails to parse is logged as a warning, and no model is
						// bound.
						LogHelper.log(this, LogHelper.WARN, e.getMessage());
					}
				}
			}
		}
	}
}
