/*
 * Customises accessibility text for the weather drawer entry and for weather forecast items. The
 * drawer entry's role adds whether it opens in the meteo app or in the browser, decided by whether
 * the package manager has a launch intent for that package, and its name wraps the entry title.
 * Forecast items read as time, symbol description and temperature through one formatted string.
 */
package ch.srf.android.newsapp.accessibility;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.WeatherAdapter;

public class AccessibilityContextWeather extends BaseAccessibilityContext {

	private String generateWeatherDescription(View view) {
		WeatherAdapter.ViewHolder holder = (WeatherAdapter.ViewHolder) view.getTag(R.id.tag_viewholder);
		StringBuilder sb = new StringBuilder();
		TextView textTime = view.findViewById(R.id.weather_item_time);
		TextView textTemp = view.findViewById(R.id.weather_item_temperature);
		// The symbol number is mapped to a text description; if the holder, its model or the
		// symbol is missing, the description is empty but time and temperature are still read.
		String description = holder != null && holder.getModel() != null && holder.getModel().getSymbol() != null ?
				BeanConfig.meteoMapperBean.get(getContext()).getDescription(holder.getModel().getSymbol().intValue()) : "";
		sb.append(getResourceHelper()
				.getString(R.string.menu_drawer_weather_accessibility_name, textTime.getText(),
						description, textTemp.getText()));

		return sb.toString();
	}

	@Override
	protected String lookupRole(View view) {
		if (view.getId() != R.id.menu_item) {
			return super.lookupRole(view);
		}
		// A null launch intent means no launchable app exists for that package, so the browser
		// action is announced instead.
		Intent app = getContext().getPackageManager().getLaunchIntentForPackage("ch.srf.meteo");
		StringBuilder sb = new StringBuilder();
		sb.append(super.lookupRole(view))
				.append(getSeparator())
				.append(app != null ? getResourceHelper().getString(R.string.action_open_in_meteoapp) :
						getResourceHelper().getString(R.string.action_open_in_browser_weather));
		return sb.toString();
	}

	@Override
	protected String lookupName(View view) {
		StringBuilder sb = new StringBuilder();
		switch (view.getId()) {
			case R.id.menu_item:
				TextView menuItem = view.findViewById(R.id.menu_item_title);
				sb.append(getResourceHelper()
						.getString(R.string.menu_drawer_item_weather_accessibility_name, menuItem.getText()));
				break;
			case R.id.weather_item:
				sb.append(generateWeatherDescription(view));
				break;
			default:
				sb.append(super.lookupName(view));
				break;
		}

		return sb.toString();
	}
}
