/*
 * Positions a CoordinatorLayout child relative to the media player surface placeholder. Whenever
 * that placeholder changes, the behavior gathers screen, toolbar, status bar and navigation bar
 * metrics, plus orientation, picture-in-picture and tablet flags, into a LayoutInfo. It then asks
 * overridable hooks for the top offset, paddings and height, and applies them to the child. Every
 * base hook returns zero, so subclasses supply the actual geometry.
 */
package ch.srf.android.media.layout.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import ch.srf.android.R;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.Compat;
import ch.srf.android.core.util.ContextUtil;

public abstract class Abstract extends CoordinatorLayout.Behavior<View> {

    public Abstract(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the view with the media_player_surface_dummy id triggers a re-layout; any other sibling
     * is ignored.
     */
    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, View dependency) {
        return R.id.media_player_surface_dummy == dependency.getId();
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        // Metrics are rebuilt on every change rather than cached, so orientation or
        // picture-in-picture transitions are reflected.
        LayoutInfo layoutInfo = buildLayoutDef(parent, child);

        // set the top position including the top margin
        child.setY(calculateTop(layoutInfo) + layoutInfo.layoutParams.topMargin);

        // set the paddings
        child.setPadding(
                calculatePaddingLeft(layoutInfo),
                calculatePaddingTop(layoutInfo),
                calculatePaddingRight(layoutInfo),
                calculatePaddingBottom(layoutInfo)
        );

        // Zero means keep the current height: a hook returning 0 leaves layoutParams.height
        // untouched, while 480 overwrites it.
        int height = calculateHeight(layoutInfo);
        if (height != 0) {
            layoutInfo.layoutParams.height = height;
        }

        child.setLayoutParams(layoutInfo.layoutParams);
        // Returning true tells CoordinatorLayout that the child's position or size changed.
        return true;
    }

    private LayoutInfo buildLayoutDef(CoordinatorLayout parent, View child) {
        ResourceHelper resourceHelper = ContextUtil.getResourceHelper(child.getContext());

        // Assumes the parent's context is an AppCompatActivity; any other context type makes this
        // cast throw.
        AppCompatActivity activity = (AppCompatActivity) parent.getContext();

        LayoutInfo layoutDef = new LayoutInfo();
        layoutDef.layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        layoutDef.tbh = AppUtil.getToolBarHeight(activity, (int) resourceHelper.getDimen(R.dimen.toolbar_height_fallback));
        layoutDef.nbh = AppUtil.getNavigationBarHeight(activity);
        layoutDef.srh = AppUtil.getScreenHeight();

        // sbh stays 0 unless the status bar is translucent.
        if (AppUtil.isTranslucentStatusBar(activity)) {
            layoutDef.sbh = AppUtil.getStatusBarHeight(activity);
        }

        layoutDef.isLandscape = AppUtil.isLandscape(activity);
        layoutDef.isInPictureInPictureMode = Compat.isInPictureInPictureMode(activity);
        layoutDef.isTablet = AppUtil.isTablet(child.getContext());

        return layoutDef;
    }

    protected int calculatePaddingLeft(LayoutInfo layoutInfo) {
        return 0;
    }

    protected int calculatePaddingRight(LayoutInfo layoutInfo) {
        return 0;
    }

    protected int calculatePaddingTop(LayoutInfo layoutInfo) {
        return 0;
    }

    protected int calculatePaddingBottom(LayoutInfo layoutInfo) {
        return 0;
    }

    protected int calculateHeight(LayoutInfo layoutInfo) {
        return 0;
    }

    /**
     * The result is added to the child's top margin, so a top of 100 with a margin of 16 gives y =
     * 116.
     */
    protected int calculateTop(LayoutInfo layoutInfo) {
        return 0;
    }

    /**
     * Per-call snapshot of device metrics and of the child's own layout params, which
     * onDependentViewChanged mutates and then reassigns to the child.
     */
    static class LayoutInfo {
        private CoordinatorLayout.LayoutParams layoutParams;

        // screen height
        int srh;
        // status bar height, only set for a translucent status bar
        int sbh;
        // navigation bar height
        int nbh;
        // toolbar height
        int tbh;

        boolean isLandscape;
        boolean isInPictureInPictureMode;
        boolean isTablet;
    }
}
