/*
 * Shows TV-program web content, either as an overview page inside the tab pager or as a detail
 * page. On a detail page, each view creation and URL change builds a TvShowShareable, which loads
 * the show through the reducer and binds itself to the share action only once the load succeeds.
 * Intercepted SRF webview deeplinks are routed three ways. URLs matching a menu item reload this
 * page or make the parent pager switch tabs, other TV-program URLs go onto the event bus as a
 * detail-view request, and everything else falls to the base class. Page-view analytics differ for
 * detail and overview pages.
 */
package ch.srf.android.newsapp.fragment;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.action.impl.ShareAdapter;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.DateHelper;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.CollectionUtils;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.deeplink.schema.Webview;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.analytics.TvpDetailViewEvent;
import ch.srf.android.newsapp.analytics.TvpLPViewEvent;
import ch.srf.android.newsapp.analytics.TvpReminderEvent;
import ch.srf.android.newsapp.entity.TvShow;
import ch.srf.android.newsapp.menu.MenuAdapter;
import ch.srf.android.newsapp.menu.TvpMenuItem;
import ch.srf.android.newsapp.reducer.TvpReducer;
import ch.srf.android.newsapp.util.DeeplinkUtil;
import ch.srf.android.newsapp.util.TvpUtil;

import com.google.gson.JsonObject;

import java.util.Set;

public class TvpFragment extends WebViewFragment {

	/**
	 * Adapts a loaded TvShow to the share action and also acts as the callback that receives it.
	 */
	static class TvShowShareable implements ShareAdapter.Shareable, Callback<TvShow> {

		private final Context context;
		private final DateHelper dateHelper;
		private final ActionManager actionManager;

		private TvShow tvShow;

		TvShowShareable(
				@NonNull String url,
				@NonNull Context context,
				@NonNull ActionManager actionManager
		) {
			this.context = context;
			this.dateHelper = new DateHelper(context);
			this.actionManager = actionManager;

			// The show id is the last path segment, e.g. ".../sendung/abc" gives "abc". A URL
			// without a slash gives lastIndexOf -1, so the whole URL becomes the id.
			final String id = url.substring(url.lastIndexOf("/") + 1);

			// disable action if valid show was not loaded, yet
			if (this.actionManager.hasAction(R.id.menu_btn_share)) {
				// Binding null leaves sharing without content until onSuccess binds this object.
				this.actionManager.getAction(R.id.menu_btn_share).bind(null);
				BeanConfig.getTvpReducer(context).getTvShow(id, this);
			}
		}

		@Nullable
		public String getWebUrl() {
			return tvShow != null ? tvShow.getWebUrl() : null;
		}

		@Nullable
		@Override
		public String getTitle() {
			return tvShow != null ? tvShow.getTitle() : null;
		}

		@Override
		public Object[] getTemplateArgs() {

			// Picks the channel name in this order: the show's own name, then the pretty name
			// mapped from its id, then the upper-cased id. For example, id "srf1" with no mapping
			// becomes "SRF1".
			String channel = tvShow.getChannelName();

			if (channel == null && tvShow.getChannelId() != null) {
				channel = TvpUtil.mapChannelIdToPrettyName(tvShow.getChannelId(), context, this);

				if (channel == null) { // fallback
					channel = tvShow.getChannelId().toUpperCase();
				}
			}

			final String time = dateHelper.getTimeFormat().format(tvShow.getStart());
			final String date = dateHelper.getDateFormat().format(tvShow.getStart());

			// The order must match the placeholders of share_tvp_template: title, date, time,
			// channel, web URL.
			return new Object[] { getTitle(), date, time, channel, getWebUrl() };
		}

		@Override
		public void onSuccess(TvShow tvShow) {
			this.tvShow = tvShow;
			// Sharing becomes usable only here, after the show has been stored.
			actionManager.getAction(R.id.menu_btn_share).bind(this);
		}

		@Override
		public void onError(Throwable e) {
			LogHelper.log(this, LogHelper.ERROR, "retrieve tv show", e);
		}

		@Override
		public boolean isObsolete() {
			// Ties the callback's relevance to the state of the context it was created with.
			return ContextUtil.isObsolete(context);
		}

		@Override
		public String getEventName() {
			return "Share Sendung";
		}
	}

	// ----

	private boolean isDetailPage;
	/**
	 * Replaced on each successful createTvShowShareable and read by detail-page analytics.
	 */
	private TvShowShareable currentTvShowShareable;

	public void setDetailPage(boolean detailPage) {
		isDetailPage = detailPage;
	}

	public boolean isDetailPage() {
		return isDetailPage;
	}

	// ----

	public static boolean isTvpUrl(String url, Activity activity) {

		// With no reducer, nothing counts as a TV-program URL.
		final TvpReducer tvpReducer = BeanConfig.getTvpReducer(activity);

		if (tvpReducer == null) {
			return false;

		} else {
			// Matches when the hosts are equal ignoring case and the path starts with the overview
			// path. For example, overview path "/tv" accepts "/TV/sendung/1".
			Uri overviewUrl = Uri.parse(tvpReducer.getTvpUrl());
			Uri hostUrl = Uri.parse(url);

			return overviewUrl.getHost().toLowerCase().equals(hostUrl.getHost().toLowerCase())
					&& hostUrl.getPath().toLowerCase().startsWith(overviewUrl.getPath().toLowerCase());
		}
	}

	@Nullable
	public static String getTvpChannelUrl(String channelId, Activity activity) {
		final TvpReducer tvpReducer = BeanConfig.getTvpReducer(activity);
		if (tvpReducer == null) { return null; }
		// For example, channelId "srf1" gives the overview URL followed by "/sender/srf1".
		return tvpReducer.getTvpUrl() + "/sender/" + channelId;
	}

	@Override
	protected WebViewFragment onCreateChildWebViewFragment() {
		return super.onCreateChildWebViewFragment();
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View view) {
		final View result = super.onCreateView(inflater, container, savedInstanceState, view);
		// Runs after the base view exists. Together with setUrl, this covers both first display
		// and later navigation.
		createTvShowShareable();
		return result;
	}

	@Override
	public void setUrl(String url) {
		super.setUrl(url);
		createTvShowShareable();
	}

	private void createTvShowShareable() {
		// Pager pages call setHasOptionsMenu(false) and setDetailPage(false), so only standalone
		// detail pages with a menu get a shareable.
		if (isDetailPage() && isAdded() && hasOptionsMenu() && getActionManager() != null) {
			currentTvShowShareable = new TvShowShareable(getUrl(), getActivity(), getActionManager());
		}
	}

	@Override
	protected Set<Action> onCreateMenuActions(String dataSource) {
		final Set<Action> result = super.onCreateMenuActions(dataSource);

		// Without an options menu, every action is dropped. Otherwise any inherited ShareAdapter
		// is replaced by one using the TV-program strings, bound to menu_btn_share.
		if (!hasOptionsMenu()) {
			result.clear();

		} else {
			CollectionUtils.filter(result, entry -> !(entry instanceof ShareAdapter));
			result.add(new ShareAdapter(getActivity())
					.title(R.string.share_tvp_dialog_title)
					.subject(R.string.share_tvp_subject)
					.template(R.string.share_tvp_template)
					.with("onClick")
					.to(R.id.menu_btn_share)
			);
		}

		return result;
	}

	@Override
	protected boolean onInterceptUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException {

		Webview webview = null;

		// Only SRF webview deeplinks are parsed. A parse failure is logged and the URI then falls
		// through to the base class.
		if (uri.isSrf() && DeeplinkUtil.isWebview(uri)) {
			try {
				webview = (Webview) Deeplink.toSchemaObject(uri.toUri());
			} catch (SchemaParserException e) {
				LogHelper.log(this, LogHelper.WARN, e.getMessage());
			}
		}

		if (webview != null) {
			final EventBus eventBus = new EventBus(this);

			final TvpMenuItem currentMenuItem = getMenuItem(getUrl());
			final TvpMenuItem selectedMenuItem = getMenuItem(webview.getUrl().toString());

			// check if url matches a menu item and let the pager fragment handle the event
			if (selectedMenuItem != null) {

				// On the same tab, the page reloads in place. Otherwise the parent, assumed to be
				// a TvpPagerFragment, selects the matching tab.
				if (selectedMenuItem.equals(currentMenuItem)) {
					setUrl(webview.getUrl().toString(), true);

				} else {
					((TvpPagerFragment) getParent()).selectPage(webview.getUrl().toString());
				}

				return true;
			}

			// if the targeted url is a valid tvp url then request a new tvp detail view...
			if (isTvpUrl(webview.getUrl().toString(), getActivity())) {

				eventBus.push(
						"event.srfapp.tvpDetailView",
						webview
				);

				// Returning true marks the URI as handled, so the base class does not open it.
				return true;
			}
		}

		// Non-webview URIs and URLs outside the TV program are handled by the base class.
		return super.onInterceptUri(uri, context, referrer);
	}

	@Override
	protected void onTrackPageView(@NonNull JsonObject eventData) {
		// Tracks only when this page is current and analytics is enabled.
		if (isCurrent() && getAnalyticsDelegate().isEnabled()) {
			if (isDetailPage()) {
				new TvpDetailViewEvent(eventData, currentTvShowShareable.tvShow).publish(getContext());

			} else {
				new TvpLPViewEvent(eventData).publish(getContext());
			}
		}
	}

	@Override
	protected void onTrackPageEvent(JsonObject eventData) {
		new TvpReminderEvent(eventData).publish(getContext());
	}

	// ----

	@Override
	public void setCurrent(boolean current, @Nullable Referrer referrer) {
		// suppress analytics of detail pages while changing the current state
		if (isDetailPage()) {
			getAnalyticsDelegate().setEnabled(false);
		}

		// Analytics is turned back on after the state change, so later page views on the detail
		// page are tracked again.
		super.setCurrent(current, referrer);

		if (isDetailPage()) {
			getAnalyticsDelegate().setEnabled(true);
		}
	}

	// ----

	@Override
	public boolean onBackPress() {
		// A detail page unloads its content. Both paths return false, so the back press is not
		// consumed here.
		if (isDetailPage()) {
			unload();
			return false;
		}

		return false;
	}

	@Nullable
	private TvpMenuItem getMenuItem(String url) {
		// Scans the TVP menu in order and returns the first item matching the URL. It returns null
		// when there is no menu or no match.
		final MenuAdapter menuAdapter = BeanConfig.tvpMenu.get(getActivity());
		if (menuAdapter == null) {
			return null;
		}

		for (int position = 0; position < menuAdapter.getItems().size(); position++) {
			final TvpMenuItem menuItem = (TvpMenuItem) menuAdapter.getItem(position);

			// find the menu item matching the target url
			if (menuItem.matchUrl(url, false)) {
				return menuItem;
			}
		}

		return null;
	}
}
