/*
 * Shows a landing-page submenu as rows built from NavItems inside a LinearLayout, using a
 * BaseAdapter only to create each row view. A row click sets the activity title and the analytics
 * level, then opens a landing page or pushes a show-article event, depending on the item's
 * deeplink type. Rows are rebuilt whenever the items change, when the view is created and on
 * start. A page-view event is sent on start and whenever the fragment becomes current, and in both
 * cases only while it is attached and current.
 */
package ch.srf.android.newsapp.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.web.TypedUri;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.FragmentUtil;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.deeplink.schema.exception.SchemaParserException;
import ch.srf.android.deeplink.util.Deeplink;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.command.ShowLandingPage;
import ch.srf.android.newsapp.analytics.LpMenuPageViewEvent;
import ch.srf.android.newsapp.entity.NavItem;
import ch.srf.android.newsapp.util.DeeplinkUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LpMenuFragment extends AbstractFragment<Serializable> implements View.OnClickListener {

    private LinearLayout listView;
    /**
     * Starts as an empty adapter, so rows can be built before any items are set.
     */
    private ListAdapter adapter = new ListAdapter();

    /**
     * The items are not put in the bundle; they are set directly on the new instance.
     */
    public static LpMenuFragment newInstance(Context context, List<NavItem> items) {
        Bundle bundle = new Bundle();

        LpMenuFragment fragment = FragmentUtil.instantiateFragment(context, LpMenuFragment.class, bundle);
        fragment.setItems(items);
        return fragment;
    }

    /**
     * The adapter is replaced only when the list differs by equals. Before the view exists,
     * setAdapter does nothing, and the rows are built later in onCreateView or onStart.
     */
    public void setItems(List<NavItem> items) {
        if (adapter == null || !items.equals(adapter.items)) {
            adapter = new ListAdapter(items);
            setAdapter();
        }
    }

    @Override
    public void setCurrent(boolean current, @Nullable Referrer referrer) {
        // The old state must be read before super.setCurrent changes it, so that the event fires
        // only on the change to current.
        boolean currentStatusChanged = isCurrent() != current;
        super.setCurrent(current, referrer);

        if (currentStatusChanged && current) {
            sendAnalyticsEvent();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setAdapter();
        sendAnalyticsEvent();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View cachedView) {
        // A cached view is reused as is. listView keeps pointing to the rows built when the view
        // was first inflated.
        if (cachedView != null) {
            return cachedView;
        }
        View view = inflater.inflate(R.layout.fragment_menu_lp, container, false);
        listView = view.findViewById(R.id.fragment_menu_lp_list_view);
        setAdapter();
        return view;
    }

    @Override
    public void onClick(View view) {
        if (getActivity() == null) return;
        // The child index equals the adapter position because setAdapter adds one row per item in
        // order.
        int pos = listView.indexOfChild(view);
        NavItem navItem = (NavItem) adapter.getItem(pos);
        String title = navItem.getTitle();
        // Items under a parent with "menu" presentation take the parent's title for the activity,
        // while analytics still uses the item's own title.
        if (navItem.getParent() != null && "menu".equals(navItem.getParent().getPresentation())) {
            title = navItem.getParent().getTitle();
        }

        getActivity().setTitle(title);
        Srf.Configuration.getAnalyticsContext().setLevel(navItem.getLevel(), navItem.getTitle());
        if (navItem.getUri() != null) {
            TypedUri typedUri = Srf.Configuration.getWebFactory().createUri(Uri.parse(navItem.getUri()));
            try {
                if (DeeplinkUtil.isLandingPage(typedUri)) {
                    LandingPage landingPage = (LandingPage) Deeplink.toSchemaObject(typedUri);
                    // Opens the landing page with a right-to-left animation, passes the item's
                    // level as navigationLevel, and refers to the row with a 1-based number, so
                    // the first row is "Item #1".
                    new ShowLandingPage(landingPage).rightToLeft().reverseLeftToRight()
                            .withArg("navigationLevel", navItem.getLevel())
                            .refer(new Referrer(this, "Sublandingpage-Item", "Item #" + (pos + 1)))
                            .launch(getActivity());
                } else if (Deeplink.isOfType(typedUri.toUri(), Article.class)) {
                    // Article links go through the event bus. Other URI types are ignored.
                    getEventBus().push("event.srfapp.showArticle", Deeplink.toSchemaObject(typedUri));
                }
            } catch (SchemaParserException e) {
                // Deeplinks that fail to parse are only logged, so the click has no further
                // effect.
                LogHelper.log(this, LogHelper.ERROR, "Handle Landingpage menu item", e);
            }
        }
    }

    private void setAdapter() {
        if (listView == null) return;
        // Every row is removed and created again with no view recycling, because getView is always
        // called with a null convertView.
        listView.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getView(i, null, listView);
            view.setOnClickListener(this);
            listView.addView(view);
        }
    }

    private void sendAnalyticsEvent() {
        if (isAdded() && isCurrent()) {
            new LpMenuPageViewEvent(new LpMenuPageViewEvent.Dto(getTitle(), 1))
                    .publish(this);
        }
    }

    /**
     * Keeps the NavItems and creates one row view per item, which shows the item's title. The item
     * id is taken from the NavItem.
     */
    static class ListAdapter extends BaseAdapter {
        List<NavItem> items;

        public ListAdapter() {
            this(new ArrayList<>());
        }

        public ListAdapter(List<NavItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NavItem item = (NavItem) getItem(position);
            if (convertView == null) {
                convertView = LayoutInflaterBuilder.getDefault(parent.getContext()).build().inflate(R.layout._menu_lp_item, parent, false);
            }
            TextView textView = convertView.findViewById(R.id.menu_item_title);
            textView.setText(item.getTitle());
            return convertView;
        }
    }
}
