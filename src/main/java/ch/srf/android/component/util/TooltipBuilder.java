package ch.srf.android.component.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import ch.srf.android.R;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.ContextUtil;

import com.github.florent37.viewtooltip.ViewTooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tooltip builder for creation of tooltip linked to a view.
 * The tooltip is managed by a global manager.
 * Usage: - TooltipBuilder.show(String) to attach to the global tooltip manager under a tag
 */
@SuppressWarnings("UnusedReturnValue")
public class TooltipBuilder {

    private static final int POSITION_TOP = 1;
    private static final int POSITION_LEFT = 2;
    private static final int POSITION_RIGHT = 3;
    private static final int POSITION_BOTTOM = 4;

    /**
     * A single static manager is shared by every builder and activity. It keeps each delegate, and
     * the activity it captured, until detached or destroyed.
     */
    private static TooltipManager tooltipManager = new TooltipManager();

    private Context context;
    private View view;
    @StringRes
    private int textResId;
    @ColorRes
    private int bgColorResId;
    @ColorRes
    private int fgColorResId;
    /**
     * The holders are never null and only their inner callback changes, which lets setVisible swap
     * callbacks after the listeners are registered.
     */
    private CallbackHolder closeCallback = new CallbackHolder(null);
    private CallbackHolder openCallback = new CallbackHolder(null);
    @LayoutRes
    private int tooltipLayoutResId = R.layout._srflib_tooltip_default;
    private int position = POSITION_TOP;
    private Delegate delegate = new ViewTooltipDelegate();

    public TooltipBuilder() {
        this(1);
    }

    /**
     * @param ignored not used
     */
    public TooltipBuilder(int ignored) {}

    /**
     * @return the global tooltip manager
     */
    public static TooltipManager getTooltipManager() {
        return tooltipManager;
    }

    public TooltipBuilder in(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Starting from top the tooltip will be shown below the view
     *
     * @param view the view the tooltip should be presented underneath
     * @return this builder
     */
    public TooltipBuilder below(View view) {
        this.position = POSITION_BOTTOM;
        this.view = view;
        return this;
    }

    /**
     * @param closeCallback the callback to be called when close
     * @return this builder
     */
    public TooltipBuilder onClose(Callback closeCallback) {
        this.closeCallback = new CallbackHolder(closeCallback);
        return this;
    }

    /**
     * @param openCallback the callback to be called when open
     * @return this builder
     */
    public TooltipBuilder onOpen(Callback openCallback) {
        this.openCallback = new CallbackHolder(openCallback);
        return this;
    }

    /**
     * @param textResId the text resource id to be shown
     * @return this builder
     */
    public TooltipBuilder withText(@StringRes int textResId) {
        this.textResId = textResId;
        return this;
    }

    /**
     * Attach to the specified tooltip manager and build a tooltip represented in a runnable object
     *
     * @param tag the tooltip manager tag on which this tooltip should attach
     * @return the runnable to detach this tooltip
     */
    @NonNull
    public Runnable show(String tag) {
        // build() shows the tooltip at once. The context must be an Activity. Each builder owns
        // one delegate, so a second show() rebuilds the same delegate and attaches it a second
        // time.
        delegate.build(this, context, position);
        tooltipManager.attach(tag, delegate);
        // The returned runnable only removes the entry from the manager. It neither hides nor
        // destroys the tooltip.
        return () -> tooltipManager.detach(tag, delegate);
    }

    /**
     * The tooltip interface.
     * The real instance of implementation might be suppressed
     */
    interface Delegate {

        void build(TooltipBuilder builder, Context context, int position);
        void destroy();
        void setVisible(boolean visible, boolean animated);
        void onConfigurationChanged(Context context);
    }

    /**
     * The tooltip view temporary holder.
     * The delegate holds parsed and built information to represent the tooltip view
     */
    static class ViewTooltipDelegate implements Delegate {

        private ViewTooltip instance;
        private ViewTooltip.TooltipView tooltipView;
        private boolean visible;
        private TooltipBuilder builder;
        private int position;

        @Override
        public void build(TooltipBuilder builder, Context context, int position) {
            // A tooltip shown before is removed first. Its listeners are cleared so that closing it
            // in destroy() does not fire the close callback; they are registered again below.
            if (instance != null) {
                instance.onDisplay(null);
                instance.onHide(null);
                destroy();
            }
            this.builder = builder;
            this.position = position;

            // Create tooltip view from builder
            Activity activity = (Activity) context;
            ResourceHelper resourceHelper = ContextUtil.getResourceHelper(activity);
            int left = 0, top = 0, right = 0, bottom = 0;
            // LEFT and RIGHT pad only the side facing the view. TOP, BOTTOM and any unknown
            // position pad both horizontal sides.
            int padding = (int) resourceHelper.getDimensionConverter().from("4dp").to(0).get();
            ViewTooltip.Position tooltipPosition;
            switch (position) {
                case POSITION_LEFT:
                    tooltipPosition = ViewTooltip.Position.LEFT;
                    right = padding;
                    break;

                case POSITION_RIGHT:
                    tooltipPosition = ViewTooltip.Position.RIGHT;
                    left = padding;
                    break;

                case POSITION_BOTTOM:
                    tooltipPosition = ViewTooltip.Position.BOTTOM;
                    left = padding;
                    right = padding;
                    break;

                // Any unknown position value is shown as TOP.
                default:
                    tooltipPosition = ViewTooltip.Position.TOP;
                    left = padding;
                    right = padding;
                    break;
            }

            // Assemble tooltip
            ViewTooltip instance = ViewTooltip
                .on(activity, builder.view)
                .autoHide(false, 0)
                .clickToHide(true)
                .corner(5)
                .arrowHeight(26)
                .arrowWidth(26)
                .padding(left, top, right, bottom)
                .position(tooltipPosition)
                .withShadow(false)
                .distanceWithView(0)
            ;

            if (builder.tooltipLayoutResId != 0) {
                LayoutInflater mInflater = LayoutInflater.from(context);
                ViewGroup mRoot = (ViewGroup) activity.getWindow().getDecorView();
                View customTooltip = mInflater.inflate(builder.tooltipLayoutResId, mRoot, false);

                instance.customView(customTooltip);

                // The layout's background color becomes the bubble color and the view itself is
                // made transparent, so only the bubble with its arrow is colored.
                if (customTooltip.getBackground() instanceof ColorDrawable) {
                    instance.color(((ColorDrawable) customTooltip.getBackground()).getColor());
                    customTooltip.setBackgroundColor(resourceHelper.getColor(R.color.transparent));
                }
            }

            if (builder.fgColorResId != 0) {
                int color = resourceHelper.getColor(builder.fgColorResId);
                instance.textColor(color);
            }

            // This runs after the layout color, so an explicit background color wins.
            if (builder.bgColorResId != 0) {
                int color = resourceHelper.getColor(builder.bgColorResId);
                instance.color(color);
            }

            // The holders are always set, so both listeners are always registered and forward to
            // whatever callback the holder holds at the time.
            if (builder.openCallback != null) {
                instance
                    .onDisplay(
                        __ ->
                            builder.openCallback.call(tooltipManager));
            }

            if (builder.closeCallback != null) {
                instance
                    .onHide(
                        __ -> {
                            visible = false;
                            builder.closeCallback.call(tooltipManager);
                        });
            }

            // Show the tooltip
            this.tooltipView = instance
                .text(resourceHelper.getString(builder.textResId))
                .show();

            // Register the tooltip view instance
            this.instance = instance;
            // build() always ends visible, including a rebuild after a configuration change.
            this.visible = true;
        }

        @Override
        public void setVisible(boolean value, boolean animated) {
            // This does nothing before build(), after destroy(), or when the state is already the
            // requested one.
            if (instance != null && tooltipView != null && visible != value) {
                visible = value;

                // Open
                if (visible && tooltipView.getParent() == null) {
                    // A one-shot replacement swallows the open callback for this programmatic show
                    // and restores the previous callback for the next one.
                    Callback previousCallback = builder.openCallback.callback;

                    // Override one shot
                    builder.openCallback.callback = m -> builder.openCallback.callback = previousCallback;

                    // Show
                    tooltipView = instance.show();
                } else { // Close
                    // Likewise, the close callback is swallowed once for a programmatic close.
                    Callback previousCallback = builder.closeCallback.callback;

                    // Override one shot
                    builder.closeCallback.callback = m -> builder.closeCallback.callback = previousCallback;

                    // Close
                    if (animated) {
                        instance.close();
                    } else {
                        tooltipView.removeNow();
                        builder.closeCallback.callback = previousCallback;
                    }
                }
            }
        }

        @Override
        public void destroy() {
            if (tooltipView != null) {
                tooltipView.removeNow();
                tooltipView = null;
            }
            if (instance != null) {
                instance.close();
                instance = null;
            }

            this.visible = false;
        }

        @Override
        public void onConfigurationChanged(Context context) {
            if (instance != null) {
                // build() removes the old instance without its callbacks and shows a new one.
                boolean wasVisible = visible;
                build(builder, context, position);
                if (!wasVisible) {
                    setVisible(false, false);
                }
            }
        }
    }

    /**
     * The tooltip manager.
     * The manager serves as global container to hold tooltips for opening and closing
     * and destroy it at any time (e.g. activity destroy)
     * Also on view configuration changed for re-building each tooltip view
     */
    public static class TooltipManager {

        /**
         * Lists per tag may hold the same delegate twice, and detach removes only the first
         * occurrence.
         */
        private Map<String, List<Delegate>> delegates = new HashMap<>();

        void attach(String tag, Delegate delegate) {
            prepare(tag);
            delegates.get(tag).add(delegate);
        }

        void detach(String tag, Delegate delegate) {
            // Detaching under an unknown tag leaves an empty list for it.
            prepare(tag);
            delegates.get(tag).remove(delegate);
        }

        /**
         * Determines the number of attached tooltips for the specified tag
         *
         * @param tag the tag to be resolved to a number of attached tooltips
         * @return 0 has no attached tooltip, otherwise attached tooltips
         */
        public int size(String tag) {
            // An unknown tag gives 0 without creating an entry.
            return delegates.get(tag) != null ? delegates.get(tag).size() : 0;
        }

        /**
         * Trigger all attached tooltips for a on configuration changed call
         *
         * @param context the context for view creation or destruction
         */
        public void onConfigurationChanged(Context context) {
            for (List<Delegate> value : delegates.values()) {
                for (Delegate delegate : value) {
                    delegate.onConfigurationChanged(context);
                }
            }
        }

        /**
         * Destroy all tooltips currently bound to the tag specified
         *
         * @param tag to be managed
         */
        public void destroy(String tag) {
            List<Delegate> tagDelegates = delegates.get(tag);
            if (tagDelegates != null) {
                // Each delegate is removed before it is destroyed. The tag keeps an empty list.
                while (tagDelegates.size() > 0) {
                    tagDelegates
                        .remove(0)
                        .destroy();
                }
            }
        }

        /**
         * Set the visibility of all tooltips attached to the tag specified
         *
         * @param tag       to be visible or invisible
         * @param value     the target state to be set
         * @param animated  visibility change should be animated
         */
        public void setVisibility(String tag, boolean value, boolean animated) {
            List<Delegate> tagDelegates = delegates.get(tag);
            if (tagDelegates != null)
                for (Delegate delegate : tagDelegates) {
                    delegate.setVisible(value, animated);
                }
        }

        private void prepare(String tag) {
            if (delegates.get(tag) == null) {
                delegates.put(tag, new ArrayList<>());
            }
        }
    }

    /**
     * The callback holder which delegates to an exchangeable callback
     */
    static class CallbackHolder implements Callback {

        Callback callback;

        /**
         * Constructor
         *
         * @param callback the callback target to be delegated
         */
        CallbackHolder(Callback callback) {
            this.callback = callback;
        }

        @Override
        public void call(TooltipManager tooltipManager) {
            // A null callback is ignored, so an unset or swapped-out callback is a no-op.
            if (callback != null) {
                callback.call(tooltipManager);
            }
        }
    }

    /**
     * Callback for open and close callback in the tooltip builder
     */
    public interface Callback {

        /**
         * @param tooltipManager the global tooltip manager
         */
        void call(TooltipManager tooltipManager);
    }
}
