/*
 * Base class for app pages that records page views from the menu item that opened them. Each time
 * the activity starts, it reads the "menuItem" extra from the intent and, if one is present,
 * publishes a page view event with a name and the item's start level.
 */
package ch.srf.android.newsapp.activity;

import android.content.Intent;

import androidx.annotation.LayoutRes;

import ch.srf.android.analytics.event.app.AppPageEvent;
import ch.srf.android.analytics.event.app.AppPageViewEvent;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.menu.MenuItem;

import java.io.Serializable;

public abstract class AppPageActivity<T extends Serializable> extends BaseActivity<T> {

    public AppPageActivity(@LayoutRes final int layoutId, @LayoutRes final int contentNormalId, @LayoutRes final int contentHiddenId) {
        super(layoutId, contentNormalId, contentHiddenId);
    }

    public AppPageActivity(@LayoutRes final int layoutId, @LayoutRes final int contentNormalId, @LayoutRes final int contentHiddenId, final boolean toolbarVerticalScrolling) {
        super(layoutId, contentNormalId, contentHiddenId, toolbarVerticalScrolling);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final Intent intent = this.getIntent();
        if (intent != null) {
            // Activities opened without a menu item, such as articles or deep links, publish no
            // page view here.
            final MenuItem menuItem = (MenuItem) intent.getSerializableExtra("menuItem");
            if (menuItem != null) {
                final String title = menuItem.getTitle();
                // A positive resource id wins and is resolved to a localized string. Zero or a
                // negative id falls back to the item's plain title.
                final String name = menuItem.getResourceId() > 0 ? ContextUtil.getResourceHelper(this).getString(menuItem.getResourceId()) : title;
                new AppPageViewEvent<>(new AppPageEvent.Dto(name, menuItem.getStartLevel())).publish(this);
            }
        }
    }
}
