/*
 * Adapts FastAdapter's Kotlin click callback, a Function4, to the Java Listener interface. It
 * unwraps the IAdapter into its FastAdapter and unboxes the position before passing the click on.
 */
package ch.srf.android.newsapp.adapter.fastadapter;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItem;

import kotlin.jvm.functions.Function4;

public class OnItemClickDelegate<Item extends IItem<? extends RecyclerView.ViewHolder>>
		implements Function4<View, IAdapter<Item>, Item, Integer, Boolean> {

	public interface Listener<Item extends IItem<? extends RecyclerView.ViewHolder>> {

		boolean onClick(View v, FastAdapter<Item> fastAdapter, Item item, int position);

	}

	/**
	 * Package-private so that subclasses using the no-argument constructor can assign it
	 * themselves. It must be set before invoke runs, or invoke throws NullPointerException.
	 */
	Listener<Item> listener;

	public OnItemClickDelegate(@NonNull final Listener<Item> listener) {
		this.listener = listener;
	}

	OnItemClickDelegate() {
	}

	@Override
	public Boolean invoke(View view, IAdapter<Item> iAdapter, Item item, Integer position) {
		// Unboxing a null position would throw. The Boolean returned from the listener is handed
		// back to FastAdapter as the click result.
		return listener.onClick(view, iAdapter.getFastAdapter(), item, position);
	}
}
