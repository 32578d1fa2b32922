/*
 * Binds WeatherInfo entries to rows that show a time and a temperature, using placeholder strings
 * when either value is null. The view holder shows the time as hours and minutes after rounding it
 * to the nearest full hour, in the default time zone. Each created holder also gets a symbol rule
 * and a temperature-box rule attached, which onCreateViewHolder adds once per holder.
 */
package ch.srf.android.newsapp.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.state.WeatherSymbolUiStateRule;
import ch.srf.android.newsapp.adapter.state.WeatherTempBoxUiStateRule;
import ch.srf.android.newsapp.entity.WeatherInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WeatherAdapter extends AbstractRecyclerViewAdapter<WeatherInfo, WeatherAdapter.ViewHolder> {

	public static class ViewHolder extends AbstractRecyclerViewAdapter.ViewHolder<WeatherInfo> {

		public TextView time = findTextView(R.id.weather_item_time);
		public TextView temperature = findTextView(R.id.weather_item_temperature);
		public ImageView symbol = findImageView(R.id.weather_item_symbol);

		/**
		 * SimpleDateFormat is not thread-safe, so each holder keeps its own instance. It formats
		 * in the default time zone, as the Calendar in round does.
		 */
		private DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.GERMAN);

		public ViewHolder(final View view) {
			super(view, false);
		}

		@Override
		public void onModelChange(final WeatherInfo model, final WeatherInfo previousModel) {
			if (model.getDate() != null) {
				time.setText(timeFormat.format(round(model.getDate())));
			} else {
				time.setText(R.string.menu_drawer_weather_time_pre);
			}

			if (model.getCentigrade() != null) {
				temperature.setText(String.valueOf(model.getCentigrade()));
			} else {
				temperature.setText(R.string.menu_drawer_weather_temp_pre);
			}
		}

		/**
		 * Rounds to the nearest full hour: 14:29 becomes 14:00 and 14:30 becomes 15:00. Setting
		 * HOUR_OF_DAY to 24 on the default lenient Calendar rolls over, so 23:45 becomes 00:00 of
		 * the next day. Null is returned unchanged.
		 */
		private static Date round(Date date) {
			if (date == null) {
				return date;
			}
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			if (min < 30) {
				cal.set(Calendar.HOUR_OF_DAY, hour);
			} else {
				cal.set(Calendar.HOUR_OF_DAY, hour + 1);
			}
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		}
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		ViewHolder viewHolder = new ViewHolder(getLayoutInflater(parent.getContext()).inflate(R.layout._weather_item, parent, false));
		viewHolder.addUiStateRule(new WeatherSymbolUiStateRule());
		viewHolder.addUiStateRule(new WeatherTempBoxUiStateRule());
		return viewHolder;
	}

	@Override
	public int getItemViewType(final int position) {
		// All positions share one view type, so any holder can be recycled for any row.
		return 1;
	}
}
