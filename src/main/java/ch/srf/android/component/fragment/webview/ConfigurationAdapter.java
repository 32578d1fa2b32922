/*
 * Gives every ConfigurationListener hook an empty body, so calling any of them leaves the
 * fragment, its view holder, the builders and the action set as they were.
 */
package ch.srf.android.component.fragment.webview;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.ActionManager;

import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.Set;

/**
 * No-op ConfigurationListener. Subclasses override only the hooks they need.
 */
public class ConfigurationAdapter implements ConfigurationListener {

    /**
     * availableActions stays unchanged, so the fragment keeps every action it offered.
     */
    @Override
    public void onCreateMenuActions(WebViewFragment fragment, ActionManager manager, Set<Action> availableActions) {

    }

    @Override
    public void onConfigurationChanged(WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder) {

    }

    @Override
    public void onViewCreated(WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder) {

    }

    /**
     * The builder is not touched, so build() uses the setup the fragment already gave it.
     */
    @Override
    public void onBuilderCreated(WebViewFragment fragment, WebViewFacade.Builder builder) {

    }

    @Override
    public void onCreateLibsFragment(WebViewFragment fragment, LibsBuilder builder) {

    }
}
