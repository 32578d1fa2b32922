package ch.srf.android.component.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ch.srf.android.component.accessibility.FragmentAccessibilityDelegate;
import ch.srf.android.core.action.ActionManager;
import ch.srf.android.core.activity.Referrer;
import ch.srf.android.core.activity.SrfActivity;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.fragment.StatefulFragment;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.SavedInstanceState;

import java.io.Serializable;

/**
 * 'Contract' for a Fragment in the SRF Android Framework. This is a basic fragment class.
 *
 * @param <Dto> specify the data this fragment will hold (to enable an easy store and restore)
 */
public abstract class AbstractFragment<Dto extends Serializable> extends Fragment implements EventBus.Consumer, StatefulFragment {

	private OnFragmentCreatedListener onFragmentCreatedListener;
	/**
	 * Kept across view creations and handed back to the subclass's onCreateView. This lets a
	 * subclass reuse its previous view.
	 */
	private View convertView;
	private boolean isRecyclable;
	/**
	 * Starts true: a fragment counts as current until setCurrent says otherwise.
	 */
	private boolean isCurrent = true;
	private boolean isDestroyed;

	private boolean savedInstanceStateEnabled = true;
	private final SavedInstanceState<Dto> savedInstanceState = new SavedInstanceState<>();
	private ActionManager actionManager = new ActionManager();

	/**
	 * Attached at construction, before any lifecycle call. onStart attaches it and onStop detaches
	 * it.
	 */
	private final EventBus eventBus = new EventBus(this).attach();
	private AbstractFragment<?> parent;
	private FragmentAccessibilityDelegate fragmentAccessibilityDelegate;
	private Referrer referrer;

	private String title;

	public AbstractFragment() {
		// Every subclass takes part in the options menu, which onPrepareOptionsMenu fills from the
		// ActionManager.
		setHasOptionsMenu(true);
	}

	/**
	 * Subclasses build their view here. convertView is the view returned on the previous call, or
	 * null the first time.
	 */
	protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View convertView);

	/**
	 * Defines whether or not there is an persistence or not. Note that the dto has to be set using
	 * {@link #setDto(Serializable)} to ensure the data can be saved and restored
	 *
	 * @return true if the dto will be automatically stored and restored
	 * @see #setDto(Serializable)
	 * @see #getDto()
	 */
	public boolean isSavedInstanceStateEnabled() {
		return savedInstanceStateEnabled;
	}

	/**
	 * Sets the data to be saved (if {@link #isSavedInstanceStateEnabled()} is set to true).
	 *
	 * @param dto the data to be saved and restored.
	 */
	public void setDto(Dto dto) {
		savedInstanceState.setDto(dto);
	}

	public Dto getDto() {
		return savedInstanceState.getDto();
	}

	/**
	 * A recyclable fragment can be detached and reattached.
	 * Otherwise it only exists while it's attached.
	 *
	 * @return whether or not fragment is recyclable
	 */
	public boolean isRecyclable() {
		return isRecyclable;
	}

	/*
	 * Defines whether or not a fragment is the current (front view) fragment. If the fragment is behind of behind (the one not seen
	 * by the user) then, if supported by the android OS, the fragment will not be read by talkback
	 * @return return true if the fragment is the one that is seen by the user.
	 */
	public boolean isCurrent() {
		return isCurrent;
	}

	/**
	 * Defines a title that may show up on the top of the screen
	 *
	 * @return the title of the fragment
	 */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Every fragment comes with its own {@link EventBus} to make the listening, firing and cleanup of event more easy.
	 *
	 * @return the {@link EventBus} of this fragment. Make sure to listen to the {@link android.app.Activity} or {@link androidx.fragment.app.Fragment} callbacks to remove events in time.
	 */
	public EventBus getEventBus() {
		return eventBus;
	}

	/**
	 * The parent fragment (maybe null). Make sure when the parent is detached ({@link #onDetach()} or destroyed (
	 * ({@link #onDestroy()} that you nullify references to the parent to enable a memory cleanup
	 *
	 * @return the fragment that is the parent fragment of this fragment
	 */
	public AbstractFragment<?> getParent() {
		return parent;
	}

	public void setParent(AbstractFragment<?> parent) {
		this.parent = parent;
	}

	/**
	 * An {@link ActionManager} is bound to the menu in the {@link #onPrepareOptionsMenu(Menu)} method to create a
	 * generic actionbar menu. Make sure to set the actions to the actionManager.
	 *
	 * @return the {@link ActionManager} of this fragment, or null once a non-recyclable fragment has been destroyed.
	 */
	public ActionManager getActionManager() {
		return actionManager;
	}


	/**
	 * Listen to the creation and/or recycling of the convertView.
	 *
	 * @return The onFragmentCreatedListener registered or null if not registered
	 */
	public OnFragmentCreatedListener getOnFragmentCreatedListener() {
		return onFragmentCreatedListener;
	}

	public void setOnFragmentCreatedListener(OnFragmentCreatedListener onFragmentCreatedListener) {
		this.onFragmentCreatedListener = onFragmentCreatedListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dto is restored only when persistence is enabled. Otherwise any stored bundle is
		// ignored.
		if (isSavedInstanceStateEnabled()) savedInstanceState(savedInstanceState);
		// Created here and not in the constructor, because the parent fragment manager only exists
		// once the fragment is attached.
		fragmentAccessibilityDelegate = new FragmentAccessibilityDelegate(getParentFragmentManager());
	}

	@Override
	public final View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		convertView = onCreateView(inflater, container, savedInstanceState, convertView);
		// Runs on every view creation, the first one and any recreation, after the view exists.
		if (getOnFragmentCreatedListener() != null) getOnFragmentCreatedListener().onFragmentCreated(this);
		return convertView;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (isCurrent() && this.fragmentAccessibilityDelegate != null) this.fragmentAccessibilityDelegate.attach().dispatch();
	}

	/**
	 * Stores the dto into the bundle if the saved instance state is enabled.
	 *
	 * @see #isSavedInstanceStateEnabled()
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (isSavedInstanceStateEnabled()) {
			savedInstanceState.save(outState);
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// On the first attach onCreate has not run yet, so the delegate is still null and this
		// step is skipped. onViewCreated does the dispatch instead.
		if (isCurrent() && this.fragmentAccessibilityDelegate != null) this.fragmentAccessibilityDelegate.attach().dispatch();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (isCurrent() && this.fragmentAccessibilityDelegate != null) this.fragmentAccessibilityDelegate.detach();
	}

	/**
	 * @return true if the Fragment already destroyed, false if the destroy method was not yet called.
	 */
	public boolean isDestroyed() {
		return isDestroyed;
	}

	/*
	 * Delegates to the super method through Functions.uncheckedException.
	 * @see androidx.fragment.app.Fragment#setInitialSavedState(androidx.fragment.app.Fragment.SavedState)
	 */
	@Override
	public void setInitialSavedState(SavedState savedState) {
		Functions.uncheckedException(() -> super.setInitialSavedState(savedState), "initial saved state");
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		// The action manager is null once a non-recyclable fragment has been destroyed.
		if (getActionManager() != null) getActionManager().bind(menu);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		if (eventBus != null) eventBus.attach();

		// Runs before super.onStart, so view holders are active and the configuration is applied
		// before the start goes further.
		updateViewHolders(true);
		// First call of onConfigurationChanged. Later calls come from the activity's
		// configurationChanged event.
		onConfigurationChanged();
		super.onStart();
		// An SrfActivity's resume callbacks run only after this fragment has started.
		if (getActivity() instanceof SrfActivity) ((SrfActivity) getActivity()).runOnResumeCallbacks();
	}


	@Override
	public void onStop() {
		// Reverse order of onStart. After this, no configuration events reach the stopped
		// fragment.
		super.onStop();
		updateViewHolders(false);
		if (eventBus != null) eventBus.detach();
	}

	/**
	 * Final, so the base cleanup always runs. Subclasses hook in through onDestroyNonRecyclable.
	 */
	@Override
	public final void onDestroy() {
		// This fragment's own cleanup runs before the super call, and each is wrapped on its own.
		Functions.uncheckedException(() -> {
			updateViewHolders(false);
			if (!isRecyclable()) onDestroyNonRecyclable();
			// Only a fragment that is current tears down and drops its delegate.
			if (isCurrent() && this.fragmentAccessibilityDelegate != null) {
				this.fragmentAccessibilityDelegate.destroy();
				this.fragmentAccessibilityDelegate = null;
			}

		});
		Functions.uncheckedException(super::onDestroy, "super destroy fragment");
	}

	/**
	 * Called in the method {@link #onDestroy()} if this fragment is non-recyclable.
	 */
	protected void onDestroyNonRecyclable() {
		if (actionManager != null) {
			actionManager.dispose();
			actionManager = null;
		}
		// Set last, so isDestroyed reads true only after the action manager is disposed.
		// Recyclable fragments never set it.
		isDestroyed = true;
	}

	@Override
	public void onEventBusEvent(EventBus.Event event) {
		// Matched by exact event name. Any other event is ignored.
		if ("event.core.activity.configurationChanged".equals(event.getName())) onConfigurationChanged();
	}

	/**
	 * Indicates whether this is the front fragment of the container the fragment is attached to.
	 *
	 * @param isCurrent if the fragment is the one that is seen, so the one that should be read by talkback.
	 * @param referrer  the referrer object that contains infos about the fragment that has triggered the opening of this fragment. Might be null is nothing was set.
	 */
	@Override
	public void setCurrent(final boolean isCurrent, @Nullable Referrer referrer) {
		this.isCurrent = isCurrent;
		this.referrer = referrer;
		// The referrer is stored in every case, and null clears it. It is published only when this
		// fragment becomes current.
		if (isCurrent && this.referrer != null) this.referrer.publish();
	}

	/**
	 * To be overridden by subclasses in order to be notified when the device configuration changes.
	 * Called for the first time when the fragment enters the {@link #onStart()} method.
	 */
	protected void onConfigurationChanged() {
	}

	/**
	 * Called with true in onStart, and with false in onStop and onDestroy. The default does
	 * nothing.
	 */
	protected void updateViewHolders(boolean active) {
	}


	private void savedInstanceState(@Nullable Bundle savedInstanceState) {
		this.savedInstanceState.load(savedInstanceState);
	}

	public interface OnFragmentCreatedListener {
		void onFragmentCreated(final AbstractFragment<?> fragment);
	}
}
