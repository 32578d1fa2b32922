/*
 * Builds, shows and returns a popup menu whose item clicks run the action of the matching entry.
 */
package ch.srf.android.core.util;

import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Shows a popup menu at a view, one entry per (title, action) pair.
 */
public class Popup {

  @SafeVarargs
  public static PopupMenu show(View anchor, Pair<StringResource, Runnable>... entries) {
    PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
    for (int i = 0; i < entries.length; i++) {
      // Item id and order are both the array index i, so the click listener can look up
      // entries[item.getItemId()] directly; for example, id 2 runs entries[2].second.
      popupMenu.getMenu().add(Menu.NONE, i, i, entries[i].first.compile(anchor.getContext()));
    }
    popupMenu.setOnMenuItemClickListener(item -> {
      entries[item.getItemId()].second.run();
      return true;
    });
    popupMenu.show();
    return popupMenu;
  }
}
