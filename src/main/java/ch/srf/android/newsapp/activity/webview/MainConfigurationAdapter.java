/*
 * A landing-page configuration that inherits everything from RlpConfigurationAdapter except two
 * things: it stops using the saved font size, and it shows no menu actions.
 */
package ch.srf.android.newsapp.activity.webview;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.newsapp.entity.NavItem;

import java.util.Set;

/**
 * {@link ConfigurationAdapter} implementation for main landing pages.
 */
public class MainConfigurationAdapter extends RlpConfigurationAdapter {

    public MainConfigurationAdapter() {
    }

    public MainConfigurationAdapter(NavItem parent) {
        super(parent);
    }

    @Override
    public void onBuilderCreated(WebViewFragment fragment, WebViewFacade.Builder builder) {
        super.onBuilderCreated(fragment, builder);

        // Runs after the parent's builder setup, so it overrides any font-size behaviour set
        // there.
        fragment.setUseSavedFontSizeEnabled(false);
    }

    @Override
    public void onCreateMenuActions(WebViewFragment fragment, ActionManager manager, Set<Action> availableActions) {
        // super is not called, so the bookmark action and the article-only menu visibility rule
        // from the parent are never added.
        availableActions.clear();
    }
}
