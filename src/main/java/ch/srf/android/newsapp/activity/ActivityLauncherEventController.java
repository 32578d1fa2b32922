/*
 * Turns event bus events into navigation: user-driven menu selections, article and landing page
 * requests and eyewitness requests become activity commands, and a TV detail request swaps the web
 * view fragment inside the current activity. The constructor attaches the controller to the bus.
 * Commands collected in onEventBusEvent are started through launch, which picks the transition.
 * External app menu items and the TV detail case act at once and leave no command to launch.
 */
package ch.srf.android.newsapp.activity;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.activity.FragmentDelegate;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.core.activity.command.OpenActivity;
import ch.srf.android.core.activity.command.OpenGooglePlay;
import ch.srf.android.core.activity.command.OpenSrfApp;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.helper.AbstractHelper;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.Webview;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.command.ShowArticle;
import ch.srf.android.newsapp.activity.command.ShowLandingPage;
import ch.srf.android.newsapp.activity.command.ShowNewsTickerDetail;
import ch.srf.android.newsapp.menu.AppMenuItem;
import ch.srf.android.newsapp.menu.LandingPageMenuItem;

public class ActivityLauncherEventController extends AbstractHelper implements EventBus.Consumer {

  public ActivityLauncherEventController() {
    // Registers this object as the bus consumer, so events arrive as soon as it is constructed.
    new EventBus(this).attach();
  }

  @Override
  public void onEventBusEvent(EventBus.Event event) {
    ActivityCommand command = null;
    boolean animate = false;
    switch (event.getName()) {
      case "event.core.menu.menuItemTouched":
      case "event.core.menu.menuItemChanged": {
        // react only if by user interaction
        if (event.isUserAction()) {
          if (event.isDtoAssignable(LandingPageMenuItem.class)) {
            LandingPageMenuItem menuItem = (LandingPageMenuItem) event.getDto();
            // Maps the item's string resource id to a target screen. For an id with no case here,
            // command stays null and nothing is launched.
            switch (menuItem.getResourceId()) {
              case R.string.menu_bottom_item_more:
                command = new OpenActivity(MenuActivity.class);
                break;
              case R.string.menu_drawer_item_home:
              case R.string.menu_bottom_item_home:
                command = new OpenActivity(MainActivity.class);
                break;
              case R.string.menu_bottom_item_bookmark:
              case R.string.menu_drawer_item_bookmark:
                command = new OpenActivity(BookmarkActivity.class);
                break;
              case R.string.menu_bottom_item_settings:
              case R.string.menu_drawer_item_preferences:
                command = new OpenActivity(SettingsActivity.class);
                break;
              case R.string.menu_drawer_item_search:
                command = new OpenActivity(SearchActivity.class);
                break;
              case R.string.menu_drawer_item_latest_articles:
                command = new OpenActivity(LatestArticleActivity.class);
                break;
              case R.string.menu_drawer_item_feedback:
                command = new OpenActivity(FeedbackActivity.class);
                break;
              case R.string.menu_drawer_item_tv:
                command = new OpenActivity(TvpActivity.class);
                break;
              case R.string.menu_drawer_item_newsticker:
                command = new ShowNewsTickerDetail(null);
                break;
              case R.string.menu_drawer_item_info:
                command = new OpenActivity(ImprintActivity.class);
                break;
              case R.string.menu_drawer_item_augenzeuge:
                command = new OpenActivity(EyeWitnessActivity.class);
                break;
            }
            if (command != null) {
              // The menu item is passed under the "menuItem" key, the same key AppPageActivity
              // reads to publish its page view event. Menu navigation is never animated, because
              // animate stays false and launch applies noAnim again.
              command.withArg("menuItem", menuItem).refer(new Referrer(this, menuItem.getModule()))
                      .ifNeeded(true).toFront().noAnim();
            }
          } else if (event.isDtoAssignable(AppMenuItem.class)) {
            final AppMenuItem menuItem = (AppMenuItem) event.getDto();
            // This command is launched directly with the helper's context, with an OpenGooglePlay
            // command for the app's package id given to alter. The shared launch path below is
            // skipped because command stays null.
            OpenSrfApp command1 = new OpenSrfApp(menuItem.getExternalApp());
            command1.alter(new OpenGooglePlay(menuItem.getExternalApp().getPackageId())).launch(getContext());
          }
        }
        break;
      }
      case "event.srfapp.tvpDetailView": {
        Webview webview = (Webview) event.getDto();
        // Only a BaseActivity has the fragment delegate. In any other activity, or when the
        // delegate has no web view fragment, the event does nothing.
        if (getActivity() instanceof BaseActivity) {
          FragmentDelegate delegate = ((BaseActivity) getActivity()).getFragmentDelegate();
          WebViewFragment webViewFragment = (WebViewFragment) delegate.getFragment(R.id.fragment_delegate_webview);
          if (webViewFragment != null) {
            webViewFragment.setUrl(webview.getUrl().toString());
            // Loads the event's URL into the existing fragment and makes it the current one,
            // without starting a new activity.
            webViewFragment.setCurrent(true, new Referrer(this, webview.getModules()));
            delegate.setCurrentFragment(R.id.fragment_delegate_webview);
          }
        }
        break;
      }
      case "event.srfapp.showArticle": {
        Article article = (Article) event.getDto();
        // Articles open for a result with request code 1, referred with the article's modules.
        command = new ShowArticle(article).forResult(1).refer(new Referrer(this, article.getModules()));
        animate = true;
        break;
      }
      case "event.srfapp.showLandingPage": {
        LandingPage landingPage = (LandingPage) event.getDto();
        command = new ShowLandingPage(landingPage).toFront().refer(new Referrer(this));
        animate = true;
        break;
      }
      case "event.srfapp.showEyewitness": {
        // The eyewitness screen reuses an existing instance where possible and brings it to the
        // front, instead of always stacking a new one.
        command = new OpenActivity(EyeWitnessActivity.class).ifNeeded(true).toFront().refer(new Referrer(this));
        animate = true;
        break;
      }
    }
    if (command != null) {
      launch(command, animate);
    }
  }

  private void launch(ActivityCommand command, boolean animate) {
    // Animated commands slide in from right to left and reverse left to right on return. Every
    // other command gets no animation.
    if (animate) {
      command.rightToLeft().reverseLeftToRight();
    } else {
      command.noAnim();
    }
    command.launch(getActivity());
  }
}
