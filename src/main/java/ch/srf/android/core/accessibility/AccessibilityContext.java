/*
 * Builds a view's accessibility text from a name, role and state, each given as a string or string
 * resource, plus the view's own original description, then swaps dictionary words such as live,
 * tiebreak and lead for translated strings. It is configured fluently with in, withName and
 * withRole and bound with to, which installs it as delegate and stores it in a view tag. Assembly
 * runs only while a screen reader is on: when node info is initialized, when a child asks to send
 * an event, or through assembleContentDescription.
 */
package ch.srf.android.core.accessibility;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.R;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ContextUtil;

import java.util.HashMap;
import java.util.Map;

public class AccessibilityContext extends View.AccessibilityDelegate {

  /**
   * A resource id above 0 wins over the matching plain string; 0 means unset. Subclasses may set
   * these directly.
   */
  @StringRes
  protected int roleResId, nameResId, stateResId;

  private String role, name, state;
  private Context context;

  private ResourceHelper resourceHelper;
  private Map<String, Integer> dict;
  private String separator = "\n";
  /**
   * The first content description is captured once, so repeated assembly does not append generated
   * text to its own earlier output.
   */
  private CharSequence originalContentDescription;
  private boolean contentDescriptionStored;

  public AccessibilityContext() {
    dict = new HashMap<>();
    // Keys are case-insensitive whole-word regular expressions for replaceAll; values are string
    // resource ids, and a repeated key replaces the earlier entry.
    addToDict("(?i)\\blive\\b", R.string.dict_accessibility_live);
    addToDict("(?i)\\btiebreak\\b", R.string.dict_accessibility_tiebreak);
    addToDict("(?i)\\blead\\b", R.string.dict_accessibility_lead);
  }

  public void addToDict(String token, int translationResId) {
    dict.put(token, translationResId);
  }

  public void setSeparator(final String aSeparator) {
    separator = aSeparator;
  }

  public String getSeparator() {
    return separator;
  }

  public Context getContext() {
    return context;
  }

  public ResourceHelper getResourceHelper() {
    return resourceHelper;
  }

  public static void assembleContentDescription(final View view) {
    if (view.getContext() == null) {
      return;
    }
    if (AppUtil.isScreenReaderEnabled(view.getContext())) {
      final AccessibilityContext accessibilityContext = (AccessibilityContext) view.getTag(R.id.srflib_tag_accessible_context);
      if (accessibilityContext != null) {
        accessibilityContext.assembleAccessibilityDescription(view);
      }
    }
  }

  /**
   * With name "Score", no role, state "Live", original "3:1" and separator "\n", the result is
   * "Score\nLive\n3:1\n". It is null when there is neither a name nor an original description,
   * even if role or state is set.
   */
  public String getDescription(View view) {
    if (!contentDescriptionStored) {
      originalContentDescription = view.getContentDescription();
      contentDescriptionStored = true;
    }
    // The looked-up texts overwrite the fields, so a resolved resource string also becomes the
    // later fallback.
    role = lookupRole(view);
    name = lookupName(view);
    state = lookupState(view);

    final StringBuffer sb = new StringBuffer();
    boolean hasDescription = false;
    if (name != null) {
      sb.append(name);
      sb.append(getSeparator());
      hasDescription = true;
    }
    if (role != null) {
      sb.append(role);
      sb.append(getSeparator());
    }
    if (state != null) {
      sb.append(state);
      sb.append(getSeparator());
    }
    if (originalContentDescription != null) {
      sb.append(originalContentDescription);
      sb.append(getSeparator());
      hasDescription = true;
    }
    return hasDescription ? sb.toString() : null;
  }

  protected String lookupRole(View view) {
    // The resource helper is null until in or to has run, so resource ids need a context first.
    return roleResId > 0 ? getResourceHelper().getString(roleResId) : role;
  }

  protected String lookupName(View view) {
    return nameResId > 0 ? getResourceHelper().getString(nameResId) : name;
  }

  protected String lookupState(View view) {
    return stateResId > 0 ? resourceHelper.getString(stateResId) : state;
  }

  public AccessibilityContext in(final Context aContext) {
    this.context = aContext;
    this.resourceHelper = ContextUtil.getResourceHelper(aContext);
    return this;
  }

  public AccessibilityContext withName(final String aName) {
    this.name = aName;
    return this;
  }

  public AccessibilityContext withName(@StringRes final int nameResId) {
    this.nameResId = nameResId;
    return this;
  }

  public AccessibilityContext withRole(final String aRole) {
    this.role = aRole;
    return this;
  }

  public AccessibilityContext withRole(@StringRes final int roleResId) {
    this.roleResId = roleResId;
    return this;
  }

  public AccessibilityContext to(final View view) {
    // The view's context is used only when no context was set before.
    if (this.context == null) {
      in(view.getContext());
    }
    // RecyclerView gets a compat delegate that wraps this context; any other view uses this
    // delegate directly.
    if (view instanceof RecyclerView) {
      final RecyclerView recyclerView = (RecyclerView) view;
      recyclerView.setAccessibilityDelegateCompat(new RecyclerViewAdapter(recyclerView, this));
    } else {
      view.setAccessibilityDelegate(this);
    }
    view.setTag(R.id.srflib_tag_accessible_context, this);
    return this;
  }

  public void assembleAccessibilityDescription(View view) {
    if (!AppUtil.isScreenReaderEnabled(getContext())) {
      return;
    }
    // The tagged context may differ from this one, for example for a child reached through
    // onRequestSendAccessibilityEvent, yet translation uses this instance's dictionary.
    final AccessibilityContext accessibilityContext = (AccessibilityContext) view.getTag(R.id.srflib_tag_accessible_context);
    if (accessibilityContext != null) {
      final String description = accessibilityContext.getDescription(view);

      if (description != null) {
        view.setContentDescription(translateFromDict(description));
      }
    }
    if (view.getContentDescription() != null && LogHelper.isEnabled(LogHelper.VERBOSE)) {
      LogHelper.log(this, LogHelper.VERBOSE, "accessibility - description: {0}, child: {1}", view.getContentDescription(), view);
    }

  }

  protected String translateFromDict(String description) {
    for (String key : dict.keySet()) {
      // HashMap order is not fixed, so overlapping patterns apply in no set order; the translation
      // is a replacement string, where $ and \ are special.
      description = description.replaceAll(key, resourceHelper.getString((int) dict.get(key)));
    }
    return description;
  }

  protected String getText(TextView view) {
    // A null or not visible view gives an empty string rather than null.
    return ((view != null) && (view.getVisibility() == View.VISIBLE)) ? String.valueOf(view.getText()) : "";
  }

  @Override
  public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
    // Assembled before super so the node info picks up the fresh description.
    assembleAccessibilityDescription(host);
    super.onInitializeAccessibilityNodeInfo(host, info);
  }

  @Override
  public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
    super.onRequestSendAccessibilityEvent(host, child, event);
    assembleAccessibilityDescription(child);
    // The child's description is refreshed after the parent call, and the event is always allowed
    // to continue.
    return true;
  }
}
