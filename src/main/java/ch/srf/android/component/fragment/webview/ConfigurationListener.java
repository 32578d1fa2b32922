package ch.srf.android.component.fragment.webview;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.ActionManager;

import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.Set;

/**
 * Hooks that shape a web view fragment while it is set up. ConfigurationAdapter provides empty
 * defaults for all of them.
 */
public interface ConfigurationListener {

    /**
     * The menu actions of the fragment, before they are handed to the action manager. Actions may
     * be added or removed.
     */
    void onCreateMenuActions(WebViewFragment fragment, ActionManager manager, Set<Action> availableActions);

    void onConfigurationChanged(WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder);

    void onViewCreated(WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder);

    /**
     * The facade builder of the fragment, before build() is called.
     */
    void onBuilderCreated(WebViewFragment fragment, WebViewFacade.Builder builder);

    void onCreateLibsFragment(WebViewFragment fragment, LibsBuilder builder);
}
