/*
 * Bottom-menu screen. Once configuration arrives, it titles itself, places a MenuFragment bottom
 * menu in slot 1, shows it and then clears the handle's opened flag. Each start pushes a
 * location-update event.
 */
package ch.srf.android.newsapp.activity;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.fragment.MenuFragment;

import com.google.android.material.tabs.TabLayout;

public class MenuActivity extends AppPageActivity {

    private MenuHandle menuHandle;

    public MenuActivity() {
        super(R.layout.activity_menu, R.layout.layout, R.layout.layout);
        setToolbarElevationDefault(0f);
    }

    @Override
    public void onConfigProvided(BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setTitle(R.string.activity_more);
        setBackIndicator(false);
        menuHandle = setMenuFragment(1, MenuFragment.newBottomMenuInstance(this));
        showMenu(1);
        menuHandle.isOpened = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        getEventBus().push("event.core.updateLocation");
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        super.onTabReselected(tab);
        // Relies on onConfigProvided having set menuHandle first; reselecting the tab scrolls the
        // menu back to the top.
        menuHandle.menuFragment.scrollTop();
    }

}
