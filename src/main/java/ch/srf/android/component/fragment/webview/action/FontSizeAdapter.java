/*
 * Toggles the web view's font-size adjusting panel when the action runs and tints the bound menu
 * item's icon with tintColor while the panel is open, baseColor otherwise. The menu item arrives
 * through onViewChanged, and tinting does nothing until then.
 */
package ch.srf.android.component.fragment.webview.action;

import android.graphics.PorterDuff;
import android.view.MenuItem;

import androidx.annotation.ColorInt;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.action.AbstractActionAdapter;

public class FontSizeAdapter extends AbstractActionAdapter {


    private int baseColor;
    private int tintColor;
    private WebViewFragment webViewFragment;
    private MenuItem menuItem;


    public FontSizeAdapter(WebViewFragment webViewFragment) {
        this.webViewFragment = webViewFragment;
    }


    public FontSizeAdapter tintColor(@ColorInt int baseColor, @ColorInt int tintColor) {

        this.baseColor = baseColor;
        this.tintColor = tintColor;

        setMenuIconActive(false);

        return this;
    }


    @Override
    public void run() {
        // The fragment's return value is taken as the panel's new open state.
        boolean adjusting = webViewFragment.toggleFontAdjustingView();
        if (this.menuItem != null && this.menuItem.getIcon() != null) {
            setMenuIconActive(adjusting);
        }
    }


    @Override
    protected void onViewChanged(Object view, Object data) {
        super.onViewChanged(view, data);

        if (view instanceof MenuItem) {
            this.menuItem = (MenuItem) view;
            setMenuIconActive(false);
        }
    }


    private void setMenuIconActive(boolean active) {
        if (this.menuItem == null) return;

        // mutate() gives this icon its own drawable state, so the filter does not tint other users
        // of the same resource.
        this.menuItem.getIcon().mutate();
        this.menuItem.getIcon().setColorFilter(active ? this.tintColor : this.baseColor, PorterDuff.Mode.SRC_IN);
    }

}
