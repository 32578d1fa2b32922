package ch.srf.android.core.accessibility;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

/**
 * Accessibility delegate of a RecyclerView that keeps the RecyclerView's own behaviour and adds
 * the content description of an AccessibilityContext.
 */
public class RecyclerViewAdapter extends RecyclerViewAccessibilityDelegate {

  private final AccessibilityContext accessibilityContext;

  public RecyclerViewAdapter(@NonNull RecyclerView recyclerView, @NonNull AccessibilityContext accessibilityContext) {
    super(recyclerView);
    this.accessibilityContext = accessibilityContext;
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
    accessibilityContext.assembleAccessibilityDescription(host);
    super.onInitializeAccessibilityNodeInfo(host, info);
  }
}
