/*
 * Sets up the default web view. It removes share actions from the menu, and it has the facade
 * builder serve article styles, scripts and fonts from local files instead of fetching them. The
 * auto-reload URI handler is prepended, so it is checked before the handlers already on the
 * builder.
 */
package ch.srf.android.newsapp.activity.webview;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ConfigurationAdapter;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.component.web.handler.AutoReloadUriActionHandler;
import ch.srf.android.component.web.resource.FileResource;
import ch.srf.android.component.web.resource.OfflineResource;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.action.impl.ShareAdapter;
import ch.srf.android.core.util.CollectionUtils;

import java.util.Set;

public class DefaultConfigurationAdapter extends ConfigurationAdapter {

    /* overrides */
    @Override
    public void onCreateMenuActions(WebViewFragment fragment, ActionManager manager, Set<Action> availableActions) {
        // The base class runs first, so the filter below also drops any share action the base
        // class added.
        super.onCreateMenuActions(fragment, manager, availableActions);

        // Remove share actions.
        CollectionUtils.filter(availableActions, a -> !(a instanceof ShareAdapter));
    }

    @Override
    public void onBuilderCreated(final WebViewFragment fragment, WebViewFacade.Builder builder) {
        // Each regex is case-insensitive and allows file, http or https. For example, an https URL
        // whose path contains article-webview and ends in .css fits the first pattern and gets the
        // local stylesheet. Each local file is wrapped in an OfflineResource built with the
        // fragment's context, which is read once when the builder is configured.
        builder
                .prependUriActionHandler(new AutoReloadUriActionHandler("https://feedback.example/app/form/submit/FORM_ID", 5000L, fragment))
                .withResource("(?i)(file|http|https)://.*article-webview.*\\.css",
                        new OfflineResource(new FileResource("var/storage/assets/webpack/article-webview.css", "UTF-8", "text/css"), fragment.getContext()))
                .withResource("(?i)(file|http|https)://.*article-webview.*\\.js",
                        new OfflineResource(new FileResource("var/storage/assets/webpack/article-webview.js", "UTF-8", "text/javascript"), fragment.getContext()))
                .withResource("(?i)(file|http|https)://.*SRGSSRTypeText_W_Lt.*\\.woff2",
                        new OfflineResource(new FileResource("var/storage/assets/webpack/fonts/SRGSSRTypeText_W_Lt.woff2", "UTF-8", "text/javascript"), fragment.getContext()))
                .withResource("(?i)(file|http|https)://.*SRGSSRTypeText_W_Md.*\\.woff2",
                        new OfflineResource(new FileResource("var/storage/assets/webpack/fonts/SRGSSRTypeText_W_Md.woff2", "UTF-8", "text/javascript"), fragment.getContext()))
                .withResource("(?i)(file|http|https)://.*SRGSSRTypeText_W_Rg.*\\.woff2",
                new OfflineResource(new FileResource("var/storage/assets/webpack/fonts/SRGSSRTypeText_W_Rg.woff2", "UTF-8", "text/javascript"), fragment.getContext()));

    }
}
