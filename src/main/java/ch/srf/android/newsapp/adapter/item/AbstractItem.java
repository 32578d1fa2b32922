/*
 * Base FastAdapter item that binds an Entity through subclass hooks and keeps an ordered list of
 * UI state rules, which act on the current holder. bindView stores the holder, lets the subclass
 * bind through a ViewBindingHelper, registers the item view with that helper and applies the
 * rules. unbindView and detachFromWindow revert the rules and unregister the view, and
 * attachToWindow applies and registers again. Heartbeat events apply the rules again, and
 * configuration-change events reach the helper. dispose clears the helper, the rules, the entity
 * and the holder, so it belongs after the item's last use.
 */
package ch.srf.android.newsapp.adapter.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.component.helper.ViewBindingHelper;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.util.Profiler;
import ch.srf.android.core.util.ViewFinder;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.state.AbstractUiStateRule;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItem<VH extends AbstractItem.ViewHolder, E extends Entity> extends com.mikepenz.fastadapter.items.AbstractItem<VH> implements EventBus.Consumer {

	/**
	 * Set only between bindView and unbindView. Both rule methods return at once while it is null.
	 */
	private VH holder;

	public static class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(final View view) {
			super(view);
			// Tagging the root view with its holder under tag_viewholder lets code that only holds
			// the view get back to the holder.
			view.setTag(R.id.tag_viewholder, this);
		}

		public Context getContext() {
			return itemView.getContext();
		}

		protected TextView findTextView(final int viewId) {
			return (TextView) findView(viewId);
		}

		protected ImageView findImageView(final int id) {
			View view = findView(id);
			// A missing id gives null without calling ViewFinder. Otherwise the ImageView comes
			// from ViewFinder, starting at the found view.
			return view != null ? new ViewFinder<ImageView>(view, ImageView.class).findChild() : null;
		}

		protected View findView(final int viewId) {
			return itemView.findViewById(viewId);
		}
	}

	/**
	 * One static counter shared by every item class, used as the default identifier until
	 * withIdentifier replaces it.
	 */
	private static long uid = 0;

	static class StateRuleEntry {

		AbstractUiStateRule rule;
		/**
		 * Bit mask that applyRules(int) tests against. withRule without flags stores 0.
		 */
		int flags;

		StateRuleEntry(final AbstractUiStateRule rule, final int flags) {
			this.rule = rule;
			this.flags = flags;
		}
	}

	private List<StateRuleEntry> stateRules = new ArrayList<>();

	private ViewBindingHelper viewBindingHelper = new ViewBindingHelper();

	// Models
	private E entity;

	/**
	 * Package-private, so only classes in this package can subclass it. Each new item takes the
	 * next counter value, so the first gets 0 and the second gets 1.
	 */
	AbstractItem() {
		setIdentifier(uid++);
	}

	public ViewBindingHelper getViewBindingHelper() {
		return viewBindingHelper;
	}

	public void dispose() {
		if (viewBindingHelper != null) {
			viewBindingHelper.dispose();
			viewBindingHelper = null;
		}

		if (stateRules != null) {
			stateRules.clear();
			stateRules = null;
		}

		entity = null;

		holder = null;
	}

	@Nullable
	public E getEntity() {
		return entity;
	}

	LayoutInflaterBuilder getLayoutInflaterBuilder(final Context context) {
		return LayoutInflaterBuilder.getDefault(context);
	}

	@NonNull
	@Override
	public final VH getViewHolder(@NonNull final ViewGroup parent) {
		Context context = parent.getContext();
		LayoutInflater inflater = getLayoutInflaterBuilder(context).build();
		View view = inflater.inflate(getLayoutRes(), parent, false);
		ViewHolder viewHolder = getViewHolder(view);
		// The plain tag holds the item that created the holder, separate from the holder tag.
		// After recycling, it may not be the item currently bound.
		viewHolder.itemView.setTag(this);
		// This unchecked cast relies on each subclass's getViewHolder(View) returning an instance
		// of VH.
		return (VH) viewHolder;
	}

	@Override
	public void detachFromWindow(@NonNull final VH holder) {
		super.detachFromWindow(holder);

		revertRules();

		viewBindingHelper.unregister(holder.itemView);
	}

	@Override
	public void attachToWindow(@NonNull final VH holder) {
		super.attachToWindow(holder);

		applyRules();

		viewBindingHelper.register(holder.itemView);
	}

	/**
	 * Direct bind the view.
	 */
	@Override
	public final void bindView(@NonNull final VH holder, @NonNull final List<?> payloads) {
		// The holder is assigned before the subclass binds and the rules run, because applyRules
		// returns early while holder is null.
		this.holder = holder;

		super.bindView(holder, payloads);

		bindView(holder, payloads, viewBindingHelper);

		viewBindingHelper.register(holder.itemView);

		applyRules();
	}

	protected abstract void bindView(VH holder, List<?> payloads, ViewBindingHelper viewBindingHelper);

	@Override
	public final void unbindView(@NonNull final VH holder) {
		super.unbindView(holder);

		unbindView(holder, viewBindingHelper);

		viewBindingHelper.unregister(holder.itemView);

		// Rules are reverted while the holder is still set, since clearing it first would make
		// revertRules return without doing anything.
		revertRules();

		this.holder = null;
	}

	protected abstract void unbindView(VH holder, ViewBindingHelper viewBindingHelper);

	/**
	 * @see EventBus.Consumer
	 */
	@Override
	public void onEventBusEvent(final EventBus.Event event) {
		switch (event.getName()) {
		case "event.core.activity.configurationChanged":
			// The check guards against the helper having been cleared by dispose.
			if (viewBindingHelper != null) {
				viewBindingHelper.onConfigurationChanged();
			}
			break;
		case "event.core.heartbeat":
			// Each heartbeat checks every rule again against the current holder. Nothing happens
			// when no holder is bound.
			applyRules();
			break;
		}
	}

	// -------------------------------------------------------------------------
	// Fluent API
	// -------------------------------------------------------------------------

	public <T extends AbstractItem<VH, E>> T withIdentifier(final long identifier) {
		this.setIdentifier(identifier);
		// Unchecked cast: the caller picks T, and a wrong T fails with ClassCastException where
		// the result is assigned.
		return (T) this;
	}

	public <T extends AbstractItem<VH, E>> T withEntity(final E entity) {
		this.entity = entity;
		return (T) this;
	}

	public <T extends AbstractItem<VH, E>> T withRule(final AbstractUiStateRule rule) {
		return withRule(rule, 0);
	}

	public <T extends AbstractItem<VH, E>> T withRule(final AbstractUiStateRule rule, final int flags) {
		StateRuleEntry stateRuleEntry = new StateRuleEntry(rule, flags);
		// Rules run in the order they were added. Adding the same rule twice makes it run twice.
		stateRules.add(stateRuleEntry);
		return (T) this;
	}

	// -------------------------------------------------------------------------
	// State Rules
	// -------------------------------------------------------------------------

	protected void revertRules() {
		// Reverts every rule whose isApplicable is true. Flags are not checked here, so rules
		// applied under any flag value are reverted.
		if (holder == null) {
			return;
		}

		Profiler profiler = new Profiler();
		for (int i = 0; i < stateRules.size(); i++) {
			StateRuleEntry stateRuleEntry = stateRules.get(i);

			// Check
			profiler.start();
			boolean isApplicable = stateRuleEntry.rule.isApplicable(holder, this);
			profiler.out("check state rule is applicable: {0}", stateRuleEntry.rule).limit(2).stop();

			if (isApplicable) {
				profiler.start();
				stateRuleEntry.rule.revert(holder, this);
				profiler.out("revert state rule: {0}", stateRuleEntry.rule).limit(2).stop();
			}
		}
	}

	/**
	 * @see #applyRules(int)
	 */
	protected void applyRules() {
		applyRules(0);
	}

	/**
	 * Evaluate rules and apply (if applicable) those which match the specified (bit-masked) flags.
	 *
	 * @param flags The flags that should be matching in order to apply the rule.
	 */
	public void applyRules(final int flags) {
		if (holder == null) {
			return;
		}

		Profiler profiler = new Profiler();
		for (int i = 0; i < stateRules.size(); i++) {
			StateRuleEntry stateRuleEntry = stateRules.get(i);

			// Check
			profiler.start();
			boolean isApplicable = stateRuleEntry.rule.isApplicable(holder, this);
			profiler.out("check state rule is applicable: {0}", stateRuleEntry.rule).limit(2).stop();

			// A rule applies only when its flags contain every requested bit. Requesting 0 matches
			// all rules, while requesting 0b10 matches rule flags 0b10 or 0b11 but not 0b01.
			// isApplicable is still evaluated for rules the flags exclude.
			if ((stateRuleEntry.flags & flags) == flags && isApplicable) {
				profiler.start();
				stateRuleEntry.rule.apply(holder, this);
				profiler.out("apply state rule: {0}", stateRuleEntry.rule).limit(2).stop();
			}
		}
	}

}
