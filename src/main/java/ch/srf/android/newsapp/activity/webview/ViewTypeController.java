/*
 * Keeps a LandingPageActivity's chrome in step with the kind of page a web view fragment shows.
 * Landing-page URIs are intercepted and opened as new ShowLandingPage screens. Page-view tracking
 * sets the activity title, and font-size changes are forwarded to the activity. On fragment start
 * and when the current fragment changes, article pages show the bookmark tooltip and hide tabs and
 * paging, while landing pages show tabs and enable paging. Every activity call goes through the
 * owning fragment and is skipped when that fragment's activity is not a LandingPageActivity.
 */
package ch.srf.android.newsapp.activity.webview;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.util.TooltipBuilder;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.JsonAccessor;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;
import ch.srf.android.newsapp.action.BookmarkAdapter;
import ch.srf.android.newsapp.activity.LandingPageActivity;
import ch.srf.android.newsapp.activity.command.ShowLandingPage;
import ch.srf.android.newsapp.util.DeeplinkUtil;

/**
 * Reacts on different actions and handles views that are involved.
 */
public class ViewTypeController extends ActionAdapter {
    // -- attributes
    private final WebViewFragment webViewFragment;

    // -- constructors
    public ViewTypeController(WebViewFragment webViewFragment) {
        // Only used to reach the hosting activity. The fragments passed to the callbacks are
        // checked on their own.
        this.webViewFragment = webViewFragment;
    }

    /* overrides */

    @Override
    public boolean onInterceptUri(TypedUri uri, Context context, Referrer referrer) throws InterruptedException {

        try {
            // Landing-page URIs are always consumed once parsing works. true is returned whatever
            // launch reports, unlike DefaultActionAdapter.
            if (DeeplinkUtil.isLandingPage(uri)) {
                LandingPage landingPage = (LandingPage) Deeplink.toSchemaObject(uri);

                new ShowLandingPage(landingPage)
                        .rightToLeft().reverseLeftToRight()
                        .launch(context);
                return true;
            }
        } catch (SchemaParserException e) {
            // A parse failure is logged, and the URI goes to the base handler.
            LogHelper.log(this, LogHelper.WARN, e.getMessage());
        }

        return super.onInterceptUri(uri, context, referrer);
    }

    @Override
    public void onTrackPageView(TypedUri uri, JsonAccessor consentBox) {
        super.onTrackPageView(uri, consentBox);

        if (DeeplinkUtil.isLandingPage(uri)) {
            // The title comes from the title field of the tracking data. With the override flag
            // set, an activity that has navigation uses its own title override instead.
            setActivityTitle(consentBox.getAsString("title"), true);
        }
    }

    @Override
    public void onFontSizeChanged(TypedUri uri, int fontSize, int previousFontSize) {
        super.onFontSizeChanged(uri, fontSize, previousFontSize);

        // Passes the new size to the activity. previousFontSize is not used here.
        onSyncFontSize(fontSize);
    }

    @Override
    public void onFragmentStart(WebViewFragment webViewFragment) {
        super.onFragmentStart(webViewFragment);

        onSyncViewWithType(webViewFragment);
    }

    @Override
    public void onCurrentFragmentChanged(@NonNull Fragment current, @Nullable Fragment previous) {
        super.onCurrentFragmentChanged(current, previous);

        onSyncViewWithType(current);
    }

    /* private methods */

    private void onSyncViewWithType(Fragment current) {
        // Ignores callbacks for fragments that are not current, so a background page in a pager
        // cannot change the shared chrome.
        if (current instanceof AbstractFragment && !((AbstractFragment) current).isCurrent()) {
            return;
        }

        if (current instanceof WebViewFragment) {
            WebViewFragment webViewFragment = (WebViewFragment) current;
            // A null URL becomes TypedUri.BLANK_URI, which then fails both the article check and
            // the landing-page check.
            TypedUri typedUri = webViewFragment.getUrl() != null ? TypedUri.newInstance(webViewFragment.getUrl()) : TypedUri.BLANK_URI;

            if (DeeplinkUtil.isArticle(typedUri)) {
                // Passes null with no override check, so an article leaves the activity title
                // null.
                setActivityTitle(null, false);

                setTooltipVisibility(true);

                setTabLayoutVisibility(false);
                setViewPagerEnabled(false);
            } else {
                setTooltipVisibility(false);

                // URLs that are neither articles nor landing pages only hide the tooltip and leave
                // tabs and paging as they were.
                if (DeeplinkUtil.isLandingPage(typedUri)) {
                    setTabLayoutVisibility(true);
                    setViewPagerEnabled(true);
                }
            }
        } else {
            // Non-web fragments only hide the tooltip.
            setTooltipVisibility(false);
        }
    }

    private void setViewPagerEnabled(boolean isEnabled) {
        // instanceof is also false when the fragment has no activity, so detached fragments do
        // nothing.
        if (webViewFragment.getActivity() instanceof LandingPageActivity) {
            ((LandingPageActivity) webViewFragment.getActivity()).setViewPagerEnabled(isEnabled);
        }
    }

    private void onSyncFontSize(int fontSize) {
        if (webViewFragment.getActivity() instanceof LandingPageActivity) {
            ((LandingPageActivity) webViewFragment.getActivity()).setFontSize(fontSize);
        }
    }

    private void setTabLayoutVisibility(boolean isVisible) {
        if (webViewFragment.getActivity() instanceof LandingPageActivity) {
            LandingPageActivity landingPageActivity = (LandingPageActivity) webViewFragment.getActivity();
            // Activities without navigation keep their tab layout untouched.
            if (landingPageActivity.hasNavigation()) {
                landingPageActivity.setTabLayoutVisibility(isVisible, isVisible, true);
            }
        }
    }

    private void setActivityTitle(@Nullable String title, boolean checkTitleOverride) {
        if (webViewFragment != null) {
            if (webViewFragment.getActivity() instanceof LandingPageActivity) {
                LandingPageActivity landingPageActivity = (LandingPageActivity) webViewFragment.getActivity();

                if (checkTitleOverride && landingPageActivity.hasNavigation()) {
                    landingPageActivity.setTitle(landingPageActivity.getTitleOverride());
                } else {
                    landingPageActivity.setTitle(title);
                }
            }
        }
    }

    private void setTooltipVisibility(boolean isVisible) {
        // Does nothing until a tooltip manager exists.
        if (TooltipBuilder.getTooltipManager() == null) {
            return;
        }

        TooltipBuilder.getTooltipManager().setVisibility(BookmarkAdapter.TOOLTIP_GROUP, isVisible, false);
    }
}
