/*
 * Feeds a spinner from a list of NavItem entries. The closed spinner and each drop-down row each
 * inflate their own layout only when no recycled view is passed in, and both fill in the title
 * through a shared helper. Drop-down rows also get colours that mark the row at the stored
 * selected position. Callers keep that position current through setSelectedItemPosition. Count,
 * items and ids are read straight from the list as passed in, so changes to that list show up on
 * the next redraw.
 */
package ch.srf.android.newsapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.annotation.NonNull;

import ch.srf.android.component.view.TextView;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.entity.NavItem;

import java.util.List;

public class SwissRegionsSpinnerAdapter extends BaseAdapter {

	private int selectedItemPosition = 0;
	private final Context context;
	private final List<NavItem> menuItems;

	public SwissRegionsSpinnerAdapter(final Context context, final List<NavItem> menuItems, final int selectedItemPosition) {
		this.context = context;
		this.menuItems = menuItems;
		this.selectedItemPosition = selectedItemPosition;
	}

	@Override
	public int getCount() {
		return menuItems.size();
	}

	@Override
	public Object getItem(final int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// Ids come from the NavItem's own id, not the position, so two entries with the same id
		// report the same item id.
		return menuItems.get(position).getId();
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflaterBuilder.getDefault(context).build();
			convertView = inflater.inflate(R.layout._swiss_regions_spinner_item, parent, false);
		}

		updateViewItemName(convertView, position);
		return convertView;
	}

	@Override
	public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflaterBuilder.getDefault(context).build();
			convertView = inflater.inflate(R.layout._swiss_regions_spinner_drop_down_item, parent, false);
		}

		// Both branches set background and text colour, because a recycled row may still carry the
		// highlight colours of another position.
		TextView titleView = updateViewItemName(convertView, position);
		ResourceHelper rh = ContextUtil.getResourceHelper(context);

		// setting color and selected text colour
		if (this.selectedItemPosition == position) {
			convertView.setBackgroundColor(rh.getColor(R.color.srfNeutral25));
			titleView.setTextColor(rh.getColor(R.color.srfRed600));
		} else {
			convertView.setBackgroundColor(rh.getColor(R.color.menuBackground));
			titleView.setTextColor(rh.getColor(R.color.srfNeutral800));
		}
		return convertView;
	}

	@NonNull
	private TextView updateViewItemName(final View convertView, final int position) {
		// Both row layouts must contain a view with this id of the component TextView type, or the
		// cast fails or setText runs on null.
		TextView titleView = (TextView) convertView.findViewById(R.id.regional_landing_page_spinner_item_name);
		titleView.setText(menuItems.get(position).getTitle());
		return titleView;
	}

	/**
	 * Only stores the position. Drop-down rows already on screen keep their colours until the
	 * adapter draws them again.
	 */
	public void setSelectedItemPosition(final int selectedItemPosition) {
		this.selectedItemPosition = selectedItemPosition;
	}
}
