package ch.srf.android.core.activity.inflate;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds LayoutInflaters that hand every inflated view to the appearances registered for its class
 * (the class itself or a superclass), which may change or replace it.
 * <p>
 * Appearances apply in this order: the defaults of {@link #registerDefaults()}, then the builder's
 * own ones in the order they were added, then those of appended builders.
 * <pre>
 *   new LayoutInflaterBuilder().customize(RecyclerView.class, new TeaserGrid()).from(context).build()
 * </pre>
 */
public class LayoutInflaterBuilder {

  /**
   * Changes a view right after it was created from XML.
   */
  public interface Appearance<T extends View> {

    /**
     * @return the view to use, normally the one given
     */
    T onApplyToView(Context context, T view, AttributeSet attrs);
  }

  private static final String FRAGMENT_CONTAINER = "androidx.fragment.app.FragmentContainerView";

  private static final String[] CLASS_PREFIXES = {"android.widget.", "android.webkit.", "android.app.", "android.view."};

  private static final List<Customization> defaults = new ArrayList<>();

  private final List<Customization> customizations = new ArrayList<>();
  private final List<LayoutInflaterBuilder> appended = new ArrayList<>();

  private Context context;
  private LayoutInflater inflater;

  public LayoutInflaterBuilder() {
  }

  /**
   * A builder with only the default appearances, for the given context.
   */
  public static LayoutInflaterBuilder getDefault(@NonNull Context context) {
    return new LayoutInflaterBuilder().from(context);
  }

  /**
   * A builder with only the default appearances, based on the given inflater (its context and
   * factories are kept).
   */
  public static LayoutInflaterBuilder getDefault(@NonNull LayoutInflater inflater) {
    return new LayoutInflaterBuilder().from(inflater);
  }

  /**
   * Registers the default appearances once: text views get the custom font their
   * android:fontFamily names, or the configured default font (see Srf.Assets).
   */
  public static void registerDefaults() {
    synchronized (defaults) {
      if (!defaults.isEmpty()) {
        return;
      }
      defaults.add(new Customization(TextView.class, (Appearance<TextView>) (context, view, attrs) -> {
        if (Srf.Configuration != null) {
          Srf.Configuration.getAssets().applyCustomFont(context, view, attrs);
        }
        return view;
      }));
    }
  }

  /**
   * Adds an appearance for views of this class and its subclasses.
   */
  public LayoutInflaterBuilder customize(Class<? extends View> viewClass, Appearance<? extends View> appearance) {
    customizations.add(new Customization(viewClass, appearance));
    return this;
  }

  /**
   * Adds the appearances of another builder after this one's.
   */
  public LayoutInflaterBuilder append(LayoutInflaterBuilder builder) {
    if (builder != this) {
      appended.add(builder);
    }
    return this;
  }

  /**
   * The next build() inflates in this context.
   */
  public LayoutInflaterBuilder from(Context context) {
    this.context = context;
    this.inflater = null;
    return this;
  }

  /**
   * The next build() clones this inflater, with its context.
   */
  public LayoutInflaterBuilder from(LayoutInflater inflater) {
    this.inflater = inflater;
    this.context = inflater.getContext();
    return this;
  }

  /**
   * A new inflater in the context given by from(), which applies the appearances.
   */
  public LayoutInflater build() {
    if (context == null) {
      throw new IllegalStateException("no context, call from() first");
    }
    LayoutInflater base = inflater != null ? inflater : LayoutInflater.from(context);
    LayoutInflater result = base.cloneInContext(context);
    result.setFactory2(new Factory(result, base.getFactory2(), base.getFactory()));
    return result;
  }

  /**
   * Applies the appearances to a view the framework created. A null view (a tag the framework
   * did not know) is created here from its class name first; null is returned when that fails.
   */
  public View createView(String name, Context context, AttributeSet attrs, View view) {
    if (view == null) {
      view = instantiate(LayoutInflater.from(context), name, context, attrs);
    }
    return view != null ? apply(view, context, attrs) : null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private View apply(@NonNull View view, Context context, AttributeSet attrs) {
    List<Customization> all = new ArrayList<>();
    synchronized (defaults) {
      all.addAll(defaults);
    }
    collect(all);
    for (Customization customization : all) {
      if (customization.viewClass.isInstance(view)) {
        View result = ((Appearance) customization.appearance).onApplyToView(context, view, attrs);
        if (result != null) {
          view = result;
        }
      }
    }
    return view;
  }

  private void collect(List<Customization> into) {
    into.addAll(customizations);
    for (LayoutInflaterBuilder builder : appended) {
      builder.collect(into);
    }
  }

  /**
   * Creates a view from its tag name the way the platform inflater does: names without a package
   * are looked up in android.widget, android.webkit, android.app and android.view.
   */
  @Nullable
  private static View instantiate(LayoutInflater inflater, String name, Context context, AttributeSet attrs) {
    // Fragments and fragment containers belong to the activity's own factory.
    if ("fragment".equals(name) || FRAGMENT_CONTAINER.equals(name)) {
      return null;
    }
    if (name.indexOf('.') != -1) {
      return create(inflater, name, null, context, attrs);
    }
    for (String prefix : CLASS_PREFIXES) {
      View view = create(inflater, name, prefix, context, attrs);
      if (view != null) {
        return view;
      }
    }
    return null;
  }

  @Nullable
  private static View create(LayoutInflater inflater, String name, @Nullable String prefix, Context context, AttributeSet attrs) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        return inflater.createView(context, name, prefix, attrs);
      }
      return inflater.createView(name, prefix, attrs);
    } catch (ClassNotFoundException e) {
      return null;
    } catch (InflateException e) {
      if (e.getCause() instanceof ClassNotFoundException) {
        return null;
      }
      throw e;
    }
  }

  private static class Customization {
    final Class<? extends View> viewClass;
    final Appearance<? extends View> appearance;

    Customization(Class<? extends View> viewClass, Appearance<? extends View> appearance) {
      this.viewClass = viewClass;
      this.appearance = appearance;
    }
  }

  /**
   * Asks the factories the inflater had before (e.g. the AppCompat one), creates the view itself
   * when they give none, and applies the appearances.
   */
  private class Factory implements LayoutInflater.Factory2 {

    private final LayoutInflater owner;
    private final LayoutInflater.Factory2 factory2;
    private final LayoutInflater.Factory factory;

    Factory(LayoutInflater owner, LayoutInflater.Factory2 factory2, LayoutInflater.Factory factory) {
      this.owner = owner;
      this.factory2 = factory2 instanceof Factory ? null : factory2;
      this.factory = factory instanceof Factory ? null : factory;
    }

    @Override
    public View onCreateView(@Nullable View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
      View view = null;
      if (factory2 != null) {
        view = factory2.onCreateView(parent, name, context, attrs);
      } else if (factory != null) {
        view = factory.onCreateView(name, context, attrs);
      }
      if (view == null) {
        view = instantiate(owner, name, context, attrs);
      }
      if (view == null) {
        if (LogHelper.isEnabled(LogHelper.VERBOSE)) {
          LogHelper.log(this, LogHelper.VERBOSE, "view left to the inflater - name: {0}", name);
        }
        return null;
      }
      return apply(view, context, attrs);
    }

    @Override
    public View onCreateView(@NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
      return onCreateView(null, name, context, attrs);
    }
  }
}
