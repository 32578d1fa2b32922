/*
 * Works out a responsive breakpoint index from the current width and maps it to a grid column
 * count. Callers set a context with from() and optionally an AttributeSet with with(), then call
 * get() or columns(). Both setters return this for chaining, and get() needs a context. The
 * breakpoints come from dimension resources, and the layout attributes twoColumnWidth,
 * threeColumnWidth and fourColumnWidth can override them one by one.
 */
package ch.srf.android.newsapp.util;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;

public class MediaQuery {
    private Context context;
    private AttributeSet attributeSet;

    public MediaQuery from(Context context) {
        this.context = context;
        return this;
    }

    public MediaQuery with(AttributeSet attributeSet) {
        this.attributeSet = attributeSet;
        return this;
    }

    /**
     * Indexes 0, 1 and 2 give 2, 3 and 4 columns; -1 or any other value gives 1.
     */
    public int columns() {
        switch (get()) {
            case 0: return 2;
            case 1: return 3;
            case 2: return 4;
            default: return 1;
        }
    }

    public int get() {
        // An Activity context measures the app window width; any other context measures the screen
        // width.
        float width = context instanceof Activity ? AppUtil.getNormalizedAppWidth((Activity) context) : AppUtil.getNormalizedScreenWidth();
        if (width == 0) // fallback to device width
            width = AppUtil.getNormalizedScreenWidth();

        ResourceHelper resourceHelper = ContextUtil.getResourceHelper(context);

        float twoColumnWidth = resourceHelper.getDimen(R.dimen.responsive_breakpoint_1);
        float threeColumnWidth = resourceHelper.getDimen(R.dimen.responsive_breakpoint_2);
        float fourColumnWidth = resourceHelper.getDimen(R.dimen.responsive_breakpoint_3);

        if (attributeSet != null) {
            String twoColumnWidthAttr = attributeSet.getAttributeValue("http://schemas.android.com/apk/res-auto", "twoColumnWidth");
            String threeColumnWidthAttr = attributeSet.getAttributeValue("http://schemas.android.com/apk/res-auto", "threeColumnWidth");
            String fourColumnWidthAttr = attributeSet.getAttributeValue("http://schemas.android.com/apk/res-auto", "fourColumnWidth");

            ResourceHelper.DimensionConverter dimensionConverter = resourceHelper.getDimensionConverter();

            if (twoColumnWidthAttr != null)
                twoColumnWidth = dimensionConverter.from(twoColumnWidthAttr).to(0).get();

            if (threeColumnWidthAttr != null)
                threeColumnWidth = dimensionConverter.from(threeColumnWidthAttr).to(0).get();

            if (fourColumnWidthAttr != null)
                fourColumnWidth = dimensionConverter.from(fourColumnWidthAttr).to(0).get();
        }

        // Checks run from the widest breakpoint down with strict greater-than, so a width equal to
        // a breakpoint falls into the lower bucket. For example, with breakpoints 600, 900 and
        // 1200, a width of 900 returns 0, which means two columns.
        if (width > fourColumnWidth) return 2;
        if (width > threeColumnWidth) return 1;
        if (width > twoColumnWidth) return 0;
        return -1;
    }
}
