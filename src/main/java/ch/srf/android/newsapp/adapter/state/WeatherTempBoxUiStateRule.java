package ch.srf.android.newsapp.adapter.state;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;

import androidx.core.view.ViewCompat;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.newsapp.adapter.WeatherAdapter;
import ch.srf.android.newsapp.entity.WeatherInfo;

/**
 * Colours the temperature box of a forecast hour with the forecast's colour scheme: the box in the
 * background colour, the temperature in the text colour. Revert restores the layout's colours.
 */
public class WeatherTempBoxUiStateRule extends AbstractUiStateRule<WeatherInfo, WeatherAdapter.ViewHolder>
{

    /**
     * The layout's text colours, kept at the first apply so revert can restore them.
     */
    private ColorStateList defaultTextColors;

    /**
     * Whether the layout gives the box a background of its own, kept at the first apply.
     */
    private boolean hasDefaultBackground;

    @Override
    protected void onApply(WeatherAdapter.ViewHolder viewHolder, WeatherInfo model)
    {
        if (defaultTextColors == null)
        {
            defaultTextColors = viewHolder.temperature.getTextColors();
            hasDefaultBackground = viewHolder.temperature.getBackground() != null;
        }

        Integer background = parseColor(model.getBackgroundColor());
        Integer foreground = parseColor(model.getForegroundColor());

        // Tinted rather than replaced, so a shaped box drawable keeps its shape.
        ViewCompat.setBackgroundTintList(viewHolder.temperature, background != null ? ColorStateList.valueOf(background) : null);
        if (background != null && !hasDefaultBackground)
        {
            viewHolder.temperature.setBackgroundColor(background);
        }
        else if (!hasDefaultBackground)
        {
            viewHolder.temperature.setBackgroundResource(0);
        }

        if (foreground != null)
        {
            viewHolder.temperature.setTextColor(foreground);
        }
        else if (defaultTextColors != null)
        {
            viewHolder.temperature.setTextColor(defaultTextColors);
        }
    }

    @Override
    protected void onRevert(WeatherAdapter.ViewHolder viewHolder, WeatherInfo model)
    {
        // Nothing to restore before the first apply.
        if (viewHolder == null)
        {
            return;
        }

        ViewCompat.setBackgroundTintList(viewHolder.temperature, null);
        if (defaultTextColors != null)
        {
            if (!hasDefaultBackground)
            {
                viewHolder.temperature.setBackgroundResource(0);
            }
            viewHolder.temperature.setTextColor(defaultTextColors);
        }
    }

    /**
     * Reads "#RRGGBB", "#AARRGGBB" or the same without "#"; null for an empty or unknown value.
     */
    private static Integer parseColor(String color)
    {
        if (TextUtils.isEmpty(color))
        {
            return null;
        }

        try
        {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        }
        catch (IllegalArgumentException e)
        {
            LogHelper.log(WeatherTempBoxUiStateRule.class, LogHelper.WARN, "unknown weather colour: {0}", color);
            return null;
        }
    }
}
