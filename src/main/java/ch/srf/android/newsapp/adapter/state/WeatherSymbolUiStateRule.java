/*
 * Sets a weather row's symbol image from the model's symbol number, using the MeteoMapper bean for
 * the row's context. Reverting does nothing.
 */
package ch.srf.android.newsapp.adapter.state;

import android.graphics.drawable.Drawable;

import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.adapter.WeatherAdapter;
import ch.srf.android.newsapp.entity.WeatherInfo;
import ch.srf.android.newsapp.util.MeteoMapper;

public class
WeatherSymbolUiStateRule extends AbstractUiStateRule<WeatherInfo, WeatherAdapter.ViewHolder>
{

    @Override
    protected void onApply(WeatherAdapter.ViewHolder viewHolder, WeatherInfo model)
    {
        MeteoMapper mapper = BeanConfig.meteoMapperBean.get(viewHolder.getContext());
        // A null symbol is looked up as 1, and a symbol with no drawable falls back to the
        // drawable for 1.
        Drawable drawable = mapper.getDrawable(model.getSymbol() != null ? model.getSymbol() : 1);
        drawable = drawable == null ? mapper.getDrawable(1) : drawable;

        viewHolder.symbol.setImageDrawable(drawable);

    }

    @Override
    protected void onRevert(WeatherAdapter.ViewHolder viewHolder, WeatherInfo model)
    {

    }
}
