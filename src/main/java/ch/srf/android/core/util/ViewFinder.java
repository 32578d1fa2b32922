/*
 * Searches a view hierarchy level by level with a FIFO queue and returns the first view that is an
 * instance of the requested class, so a shallower match wins over a deeper one.
 */
package ch.srf.android.core.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Finds the first view of a class in a view tree, breadth first, the root included.
 */
public class ViewFinder<T extends View> {

  private final View root;
  private final Class<T> viewClass;

  public ViewFinder(View root, Class<T> viewClass) {
    this.root = root;
    this.viewClass = viewClass;
  }

  @Nullable
  public T findChild() {
    Deque<View> queue = new ArrayDeque<>();
    // A null root leaves the queue empty, so findChild returns null.
    if (root != null) {
      queue.add(root);
    }
    while (!queue.isEmpty()) {
      View view = queue.poll();
      if (viewClass.isInstance(view)) {
        return viewClass.cast(view);
      }
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          queue.add(group.getChildAt(i));
        }
      }
    }
    return null;
  }
}
