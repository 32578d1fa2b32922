package ch.srf.android.newsapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.srf.android.bean.Bean;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.util.FragmentUtil;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;

/**
 * Shows a ListView menu whose adapter comes from a Bean and whose layout id is passed in the
 * fragment arguments. Clicks are forwarded to the adapter when it implements OnItemClickListener.
 * The click listener is attached only between onStart and onStop, and each start scrolls the list
 * back to the top.
 */
public class MenuFragment extends AbstractFragment {
    private ListView listView;
    private ListAdapter adapter;

    /**
     * Forwards clicks to the adapter when it handles them itself. Otherwise clicks are ignored.
     */
    private AdapterView.OnItemClickListener listener = (parent, v, position, id) -> {
        if (adapter instanceof AdapterView.OnItemClickListener) {
            ((AdapterView.OnItemClickListener) adapter).onItemClick(parent, v, position, id);
        }
    };

    public static MenuFragment newBottomMenuInstance(Context context) {
        // Uses the drawer menu adapter with the bottom menu layout.
        return newInstance(context, BeanConfig.drawerMenuBean, R.layout.fragment_menu_bottom);
    }

    public static MenuFragment newInstance(Context context, Bean<ListAdapter> adapterBean, int layoutId) {
        Bundle bundle = new Bundle();
        // The layout id travels in the arguments, but the adapter is set directly on the new
        // instance.
        bundle.putInt("layoutId", layoutId);
        MenuFragment fragment = FragmentUtil.instantiateFragment(context, MenuFragment.class, bundle);
        fragment.setAdapter(adapterBean.get(context));
        return fragment;
    }

    /**
     * Before the view exists the adapter is only stored, and onCreateView applies it.
     */
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(this.adapter);
        }
    }

    /**
     * The view must already be created, because listView is set only in onCreateView.
     */
    public void scrollTop() {
        listView.smoothScrollToPosition(0);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View cachedView) {
        if (cachedView != null) {
            return cachedView;
        }
        // The inflated layout must contain fragment_menu_list_view.
        View view = LayoutInflaterBuilder.getDefault(inflater).build().inflate(getArguments().getInt("layoutId"), container, false);

        listView = view.findViewById(R.id.fragment_menu_list_view);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listView != null) {
            // Clearing the listener stops clicks on the menu while the fragment is stopped.
            listView.setOnItemClickListener(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (listView != null) {
            listView.setOnItemClickListener(listener);
            listView.smoothScrollToPosition(0);
        }
    }
}
