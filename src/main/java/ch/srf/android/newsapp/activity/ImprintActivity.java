/*
 * Web page activity for the imprint whose action adapter keeps an offline copy. The HTML of each
 * successfully loaded www page is read back from the WebView and stored in the "imprint" setting.
 * When a load fails, that stored HTML is shown instead, or a bundled asset page when nothing has
 * been stored. The adapter also opens the settings screen on the dev-settings action and carries
 * over the current bottom tab.
 */
package ch.srf.android.newsapp.activity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ActionAdapter;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.core.activity.command.OpenActivity;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.entity.json.ImprintJson;
import ch.srf.android.newsapp.menu.LandingPageMenuItem;

public class ImprintActivity extends AbstractWebViewPageActivity
{
    @Override
    protected @NonNull StringResource onCreateTitle()
    {
        return new StringResource(R.string.activity_imprint);
    }

    @Override
    protected @Nullable ActionAdapter onCreateActionAdapter(WebViewFragment webViewFragment)
    {
        return new ActionAdapterInternal(webViewFragment);
    }

    @Override
    protected void onLoadUrl(@NonNull WebViewFragment fragment)
    {
        // With the error dialog off, a failed load only triggers the adapter's fallback content.
        fragment.setErrorDialogEnabled(false);
        fragment.setUrl("https://www.srf.ch/static/mobile/srf-newsappconf/imprint/news.html");
    }

    //--- Inner classes
    //---------------------------------------------------------------------------------------------
    static class ActionAdapterInternal extends ActionAdapter
    {
        /**
         * Used to reach the context, read the page source and replace the shown content in
         * callbacks that arrive after the load.
         */
        WebViewFragment webViewFragment;

        ActionAdapterInternal(WebViewFragment webViewFragment)
        {
            this.webViewFragment = webViewFragment;
        }

        @Override
        public void onOpenDevSettings(Context context)
        {
            super.onOpenDevSettings(context);

            ActivityCommand action = new OpenActivity(SettingsActivity.class);
            // Unlike bottom-navigation items, this item gets no module.
            LandingPageMenuItem menuItem = onCreateMenuItem(context, R.string.menu_drawer_item_preferences, R.drawable.drawer_menu_icon_settings);

            if (context instanceof BottomNavigationActivity<?>)
            {
                // Carrying the tab position lets an activity that reads the "menuItem" extra, as
                // BottomNavigationActivity.onStart does, keep the same tab selected.
                menuItem.setLatestTabPosition(((BottomNavigationActivity<?>)context).getTabPosition());
            }

            action.withArg("menuItem", menuItem)
                .refer(new Referrer(this, menuItem.getModule()))
                .ifNeeded(true)
                .toFront()
                .noAnim()
                .launch(context);
        }

        @Override
        public void onPageLoadFailed(TypedUri uri, WebViewFacade.Error error)
        {
            super.onPageLoadFailed(uri, error);
            // The stored imprint setting is looked up, and the result is delivered to
            // onLoadLocalCopy.
            BeanConfig.getSettingsReducer(webViewFragment.getContext()).getSetting("imprint", new Callback2<>(this::onLoadLocalCopy));
        }

        @Override
        public void onPageLoadSuccess(TypedUri uri)
        {
            super.onPageLoadSuccess(uri);

            // Only URIs reported as www are read back and saved, not content shown from the stored
            // copy or the local asset.
            if (uri.isWww())
            {
                webViewFragment.getWebViewFacade().getSourceCode(new Callback2<>(this::onSourceCodeRetrieved));
            }
        }

        //--- Internals
        //-----------------------------------------------------------------------------------------
        private Setting onLoadLocalCopy(Setting setting)
        {
            // A stored setting shows its saved HTML; with none stored yet, the bundled
            // imprint.html asset is loaded.
            if (setting != null)
            {
                ImprintJson imprintJson = ImprintJson.valuesOf(setting);
                webViewFragment.setContent(imprintJson.getHtml());
            }
            else
            {
                webViewFragment.setUrl("file:///android_asset/imprint.html");
            }

            // The setting is returned unchanged to satisfy the callback signature.
            return setting;
        }

        private String onSourceCodeRetrieved(String html)
        {
            // The current setting is fetched first, so the new HTML can update it in place or
            // create it.
            BeanConfig.getSettingsReducer(webViewFragment.getContext()).getSetting("imprint", new Callback2<>(setting -> onUpdateSourceCodeSetting(setting, html)));
            return html;
        }

        private Setting onUpdateSourceCodeSetting(Setting setting, String html)
        {
            ImprintJson json = new ImprintJson();
            json.setHtml(html);

            // The first successful load creates the setting from the JSON; later loads replace the
            // value of the existing setting.
            if (setting == null)
            {
                setting = json.toSetting();
            }
            else
            {
                setting.setValue(json);
            }

            // Written back with no completion callback.
            BeanConfig.getSettingsReducer(webViewFragment.getContext()).setSetting(setting, null);
            return setting;
        }

        private LandingPageMenuItem onCreateMenuItem(Context context, int resourcesId, int drawableId)
        {
            // The title is resolved through the resource helper of the launching context.
            final ResourceHelper resourceHelper = ContextUtil.getResourceHelper(context);
            LandingPageMenuItem result = new LandingPageMenuItem();
            result.setTitle(resourceHelper.getString(resourcesId));
            result.setResourceId(resourcesId);
            result.setDrawableId(drawableId);
            result.setStartLevel(0);
            return result;
        }
    }
}
