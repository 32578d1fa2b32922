/*
 * Configures landing-page web views. Image blocking follows the landingPageImagesEnabled setting,
 * and a bookmark menu action is added that shows only while the fragment displays an article. A
 * ViewTypeController is registered on each fragment. When the layout contains the region spinner,
 * the spinner is filled with the parent NavItem's children and the saved region is preselected.
 * Choosing a region loads its URI, stores its name and pushes a region-changed event. The spinner
 * is rebuilt after view creation and after every configuration change.
 */
package ch.srf.android.newsapp.activity.webview;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.component.fragment.webview.ConfigurationAdapter;
import ch.srf.android.component.web.WebViewFacade;
import ch.srf.android.core.action.Action;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.action.BookmarkAdapter;
import ch.srf.android.newsapp.adapter.SwissRegionsSpinnerAdapter;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.util.DeeplinkUtil;
import ch.srf.android.newsapp.util.SettingsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * {@link ConfigurationAdapter} implementation for SRF news landing pages.
 */
public class RlpConfigurationAdapter extends ConfigurationAdapter {

    // -- attributes
    private NavItem parent;

    // -- constructors
    public RlpConfigurationAdapter() {
        // Leaves parent null. setupRegionalSpinner reads parent's children once it finds a
        // spinner.
        this(null);
    }

    public RlpConfigurationAdapter(NavItem parent) {
        this.parent = parent;
    }

    /* overrides */

    @Override
    public void onViewCreated(WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder) {
        super.onViewCreated(fragment, viewHolder);

        // apply settings
        if (SettingsUtil.getTransientSettings().has("landingPageImagesEnabled")) {
            fragment.setBlockImageLoading(!SettingsUtil.getTransientSettings().getAsBoolean("landingPageImagesEnabled"));
        } else {
            BeanConfig.getSettingsReducer(fragment.getContext()).getSetting("landingPageImagesEnabled", new Callback2<>(setting -> {
                fragment.setBlockImageLoading(!setting.getBoolean());
                // The callback returns the setting unchanged. It only reads the setting to set the
                // flag.
                return setting;
            }));
        }

        setupRegionalSpinner(fragment, viewHolder);
    }

    @Override
    public void onBuilderCreated(WebViewFragment fragment, WebViewFacade.Builder builder) {
        super.onBuilderCreated(fragment, builder);

        // Image blocking is the inverse of landingPageImagesEnabled: images are blocked when that
        // setting is false.
        builder.blockImages(!SettingsUtil.getTransientSettings().getAsBoolean("landingPageImagesEnabled"));

        // TypeController
        fragment.addActionListener(new ViewTypeController(fragment), false);
    }

    @Override
    public void onCreateMenuActions(WebViewFragment fragment, ActionManager manager, Set<Action> availableActions) {
        super.onCreateMenuActions(fragment, manager, availableActions);

        availableActions.add(new BookmarkAdapter(fragment.getContext()).with("onClick").to(R.id.menu_btn_bookmark));
        // The rule is evaluated against the fragment's current URL, so menu items appear only
        // while an article is shown.
        fragment.setMenuItemVisibilityEval(menuItem -> DeeplinkUtil.isArticle(fragment.getUrl()));
    }

    @Override
    public void onConfigurationChanged(WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder) {
        super.onConfigurationChanged(fragment, viewHolder);

        // Rebuilds the spinner so its adapter and listener are set again for the view holder after
        // the change.
        setupRegionalSpinner(fragment, viewHolder);
    }

    /* private methods */

    private void setupRegionalSpinner(final WebViewFragment fragment, WebViewFragment.ViewHolder viewHolder) {
        AppCompatSpinner appCompatSpinner = (AppCompatSpinner) viewHolder.itemView.findViewById(R.id.fragment_regional_region_spinner);

        // Layouts without the region spinner skip all of the spinner setup.
        if (appCompatSpinner == null) {
            return;
        }

        // Index 0 is kept when no region id is saved or no child name matches it.
        int selectedItemPosition = 0;
        String savedRegionId = SettingsUtil.getTransientSettings().getAsString("regionalTeaserRegionId");

        // Works on a copy of the children. The first child whose name equals the saved id wins.
        // For example, if the saved id equals the name of the child at index 2, then 2 is
        // preselected.
        List<NavItem> data = new ArrayList<>(this.parent.getChildren());
        if (savedRegionId != null) {
            for (int i = 0; i < data.size(); i++) {
                NavItem current = data.get(i);

                if (savedRegionId.equals(current.getName())) {
                    selectedItemPosition = i;
                    break;
                }
            }
        }

        appCompatSpinner.setAdapter(new SwissRegionsSpinnerAdapter(viewHolder.itemView.getContext(), data, selectedItemPosition));
        // The listener is attached before setSelection, so the preselected position is applied
        // with the listener already in place.
        appCompatSpinner.setOnItemSelectedListener(new OnItemSelectedAdapter(fragment));
        appCompatSpinner.setSelection(selectedItemPosition);
    }

    // loads the selected region and stores it as the preferred region
    static class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

        /**
         * The fragment whose URL and event bus the spinner drives.
         */
        WebViewFragment webViewFragment;

        OnItemSelectedAdapter(WebViewFragment webViewFragment) {
            this.webViewFragment = webViewFragment;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            SwissRegionsSpinnerAdapter spinnerAdapter = (SwissRegionsSpinnerAdapter) parent.getAdapter();

            NavItem navItem = (NavItem) spinnerAdapter.getItem(position);
            // Loads the chosen region's page into the same fragment.
            webViewFragment.setUrl(navItem.getUri());
            spinnerAdapter.setSelectedItemPosition(position);

            // Persists the item's name through SettingsUtil, the kind of value
            // setupRegionalSpinner compares children names against.
            SettingsUtil.applyRegionTeaserRegionId(parent.getContext(), navItem.getName());
            webViewFragment.getEventBus().push("event.srfapp.landingPageSwissRegionChanged", navItem);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            SwissRegionsSpinnerAdapter spinnerAdapter = (SwissRegionsSpinnerAdapter) parent.getAdapter();
            webViewFragment.unload();
            // Marks no item as selected after the page is unloaded.
            spinnerAdapter.setSelectedItemPosition(-1);
        }

    }

}
