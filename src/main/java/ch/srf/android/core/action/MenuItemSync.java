/*
 * Sets each menu item visible only when the ActionManager has an action for its id, that action
 * reports isVisible, and the optional Eval accepts the item. Items without an action are hidden
 * and logged.
 */
package ch.srf.android.core.action;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.helper.LogHelper;

public class MenuItemSync {

    private Eval eval;
    private ActionManager actionManager;

    public MenuItemSync(@NonNull ActionManager actionManager, @Nullable Eval eval) {
        this.actionManager = actionManager;
        this.eval = eval;
    }

    public void sync(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (actionManager.hasAction(item.getItemId())) {
                // Short-circuit evaluation: Eval is not consulted when the action is already
                // invisible.
                item.setVisible(actionManager.getAction(item.getItemId()).isVisible() && eval(item));
            } else {
                item.setVisible(false);
                LogHelper.log(this, LogHelper.INFO, "no action found for menu item: {0}", item);
            }
        }
    }

    private boolean eval(MenuItem item) {
        // With no Eval supplied, every item is accepted.
        return eval == null || eval.eval(item);
    }

    public interface Eval {

        boolean eval(MenuItem item);

    }

}
