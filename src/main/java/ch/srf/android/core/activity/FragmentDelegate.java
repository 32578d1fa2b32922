/*
 * Switches which registered fragment is shown in one or more containers, working on an activity's
 * fragment manager or on a parent fragment's child fragment manager. Entries are registered by id
 * first. setCurrentFragment then builds one transaction that shows or adds the new fragment and
 * hides or removes the old one, pushes the old id on a simple back stack, and tells stateful
 * fragments and an optional listener. onBackPress pops that stack and switches back with reversed
 * animations. onSaveBackStack and onRestoreBackStack carry the current id and the stack across
 * recreation, and restoring resolves ids against entries already registered.
 */
package ch.srf.android.core.activity;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ch.srf.android.R;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.fragment.StatefulFragment;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.listener.OnBackPressListener;
import ch.srf.android.core.intf.support.ActivityEventSupport;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.FragmentUtil;
import ch.srf.android.core.util.Functions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentDelegate<T extends Fragment> implements EventBus.Consumer, OnBackPressListener {

    /**
     * Entries keyed by their id; registering another entry with the same id replaces the earlier
     * one.
     */
    private final Map<Integer, FragmentEntry<T>> fragmentEntries = new HashMap<>();
    /**
     * Ids of previously current entries, newest last; forward switches push here and back
     * navigation pops without pushing.
     */
    private final List<Integer> simpleBackStack = new ArrayList<>();
    private final int defaultContainerId;
    /**
     * When true, an outgoing fragment is hidden and kept; when false it is removed, which only
     * lazy entries allow.
     */
    private final boolean hideFragments;
    @Nullable
    private AppCompatActivity activity;
    @Nullable
    private Fragment parent;
    private FragmentEntry<T> currentEntry;
    private OnCurrentFragmentChangedListener onCurrentFragmentChangedListener;

    /**
     * Only this constructor hooks the delegate into back presses, and only when the activity
     * supports them; the parent-fragment constructor registers no back listener.
     */
    public FragmentDelegate(@NonNull AppCompatActivity activity, int defaultContainerId, boolean hideFragments) {
        this.activity = activity;
        this.defaultContainerId = defaultContainerId;
        this.hideFragments = hideFragments;
        if (this.activity instanceof ActivityEventSupport) {
            ((ActivityEventSupport) this.activity).addOnBackPressListener(this);
        }
    }

    public FragmentDelegate(@NonNull Fragment parent, int defaultContainerId, boolean hideFragments) {
        this.parent = parent;
        this.defaultContainerId = defaultContainerId;
        this.hideFragments = hideFragments;
    }

    /**
     * Defaults to hiding outgoing fragments instead of removing them.
     */
    public FragmentDelegate(@NonNull AppCompatActivity activity, int defaultContainerId) {
        this(activity, defaultContainerId, true);
    }

    public void setOnCurrentFragmentChangedListener(OnCurrentFragmentChangedListener onCurrentFragmentChangedListener) {
        this.onCurrentFragmentChangedListener = onCurrentFragmentChangedListener;
    }

    /**
     * Returns null when nothing is current; the saved object holds the live stack list itself, not
     * a copy.
     */
    public SavedBackStack onSaveBackStack() {
        return currentEntry != null ? new SavedBackStack(currentEntry.getId(), simpleBackStack) : null;
    }

    /**
     * Appends to whatever is already on the stack, and the current entry is looked up in the map,
     * so entries must be registered before this call or currentEntry ends up null.
     */
    public void onRestoreBackStack(@NonNull SavedBackStack backStack) {
        if (backStack.entries != null) {
            simpleBackStack.addAll(backStack.entries);
        }
        currentEntry = fragmentEntries.get(backStack.current);
        // Lazy entries also pass this check because they extend the simple entry; the entry's
        // fragment is replaced by whatever the fragment manager now holds in that entry's
        // container.
        if (currentEntry instanceof SimpleFragmentEntry) {
            ((SimpleFragmentEntry<T>) currentEntry).setFragment(findFragmentById(currentEntry.getContainerId()));
        }
    }

    @Nullable
    public AppCompatActivity getActivity() {
        // In nested mode the parent's activity is used, which is null while the parent is
        // detached.
        return parent != null ? (AppCompatActivity) parent.getActivity() : activity;
    }

    @NonNull
    public FragmentManager getFragmentManager() {
        // The parent's child manager wins over the activity's; having neither is an error rather
        // than a null result.
        FragmentManager fragmentManager = null;
        if (parent != null) {
            fragmentManager = parent.getChildFragmentManager();
        } else if (getActivity() != null) {
            fragmentManager = getActivity().getSupportFragmentManager();
        }
        if (fragmentManager == null) {
            throw new IllegalStateException("no fragment manager available");
        }
        return fragmentManager;
    }

    public T findFragmentById(@IdRes int fragmentId) {
        return (T) getFragmentManager().findFragmentById(fragmentId);
    }

    public FragmentEntry<T> getFragmentEntry(int id) {
        return fragmentEntries.get(id);
    }

    public T getFragment(int fragmentId) {
        FragmentEntry<T> fragmentEntry = getFragmentEntry(fragmentId);
        return fragmentEntry != null ? fragmentEntry.getFragment() : null;
    }

    public boolean isCurrent(@IdRes int fragmentId) {
        return currentEntry != null && currentEntry.getId() == fragmentId;
    }

    public void registerFragment(FragmentEntry<T> fragmentEntry) {
        registerFragment(fragmentEntry, false);
    }

    /**
     * A simple entry with container 0 is bound to the default container. Making it current commits
     * no transaction: it only marks the entry and tells a stateful fragment it is current, so the
     * fragment must already be placed.
     */
    public void registerFragment(FragmentEntry<T> fragmentEntry, boolean setCurrent) {
        if (fragmentEntry instanceof SimpleFragmentEntry) {
            SimpleFragmentEntry<T> simpleFragmentEntry = (SimpleFragmentEntry<T>) fragmentEntry;
            if (simpleFragmentEntry.containerId == 0) {
                simpleFragmentEntry.containerId = defaultContainerId;
            }
        }
        fragmentEntries.put(fragmentEntry.getId(), fragmentEntry);

        if (setCurrent) {
            currentEntry = fragmentEntry;
            // With hiding on, the entry counts as added so later switches show it instead of
            // adding it again; with removal on, the flag stays false.
            currentEntry.setAdded(hideFragments);
            setCurrentDelegate(currentEntry.getFragment(), null, null);
        }
    }

    /**
     * Only drops references held here; fragments already in the fragment manager are left
     * untouched.
     */
    public void dispose() {
        currentEntry = null;
        fragmentEntries.clear();
        simpleBackStack.clear();
    }

    public T getCurrentFragment() {
        return currentEntry != null ? currentEntry.getFragment() : null;
    }

    public void setCurrentFragment(int id) {
        setCurrentFragment(id, false);
    }

    private void setCurrentFragment(int id, boolean back) {
        // A call on an obsolete activity is logged and ignored, leaving the current entry and the
        // stack unchanged.
        if (ContextUtil.isObsolete(getActivity())) {
            LogHelper.log(this, LogHelper.WARN, "call in obsolete context");
            return;
        }

        FragmentEntry<T> newEntry = fragmentEntries.get(id);
        if (newEntry == null) {
            throw new IllegalArgumentException("no fragment found with id: " + id);
        } else if (newEntry == currentEntry) {
            newEntry.onFragmentRefresh();
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Back navigation slides in from the left and out to the right, and forward navigation
        // does the opposite.
        if (back) {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        }

        T newFragment = newEntry.getFragment();
        if (newEntry.isAdded()) {
            transaction.show(newFragment);
        } else {
            // only add fragment, if the fragment is not already a part of the wanted fragment manager,
            // nor the parent that owns it.
            if (newFragment.getHost() == null || (newFragment.getParentFragmentManager() != getFragmentManager() && newFragment.getChildFragmentManager() != getFragmentManager())) {
                transaction.add(newEntry.getContainerId(), newFragment);
            }
            // Stores the hiding mode rather than true, so in removal mode the next switch to this
            // entry adds a fragment again.
            newEntry.setAdded(hideFragments);
        }

        Fragment oldFragment = null;
        if (currentEntry != null) {
            oldFragment = currentEntry.getFragment();
            // only remove / hide fragment, if the current fragment is part of the current fragment manager.
            if (oldFragment.isAdded() && oldFragment.getChildFragmentManager() != getFragmentManager()) {
                if (hideFragments) {
                    transaction.hide(currentEntry.getFragment());
                } else {
                    transaction.remove(currentEntry.getFragment());
                    // A lazy entry drops its reference so the next getFragment builds a new
                    // instance; any other entry throws here, before currentEntry or the stack has
                    // changed, and the transaction is never committed.
                    if (currentEntry instanceof LazyFragmentEntry) {
                        ((LazyFragmentEntry<?>) currentEntry).setFragment(null);
                    } else {
                        throw new IllegalStateException("Only fragments of lazy entries can be recreated and therefore removed.");
                    }
                }
            }
            // Example: switching A to B to C leaves [A, B]; a back press pops B, makes B current
            // and leaves [A].
            if (!back) {
                simpleBackStack.add(currentEntry.getId());
            }
        }

        currentEntry = newEntry;

        // Stateful fragments receive this referrer only on back navigation; forward switches pass
        // null.
        Referrer referrer = back ? new Referrer(this, "Back-Navigation") : null;

        setCurrentDelegate(currentEntry.getFragment(), oldFragment, referrer);

        getActivity().setTitle(newEntry.getTitle());
        // commit schedules the transaction, so the listener below may run before the fragments
        // have actually changed.
        transaction.commit();

        if (onCurrentFragmentChangedListener != null) {
            onCurrentFragmentChangedListener.onCurrentFragmentChanged(currentEntry.getContainerId(), newFragment, oldFragment, back);
        }
    }

    /**
     * Null fragments and fragments that are not stateful are skipped by the type checks.
     */
    private void setCurrentDelegate(Fragment newFragment, Fragment oldFragment, Referrer referrer) {
        if (newFragment instanceof StatefulFragment) {
            ((StatefulFragment) newFragment).setCurrent(true, referrer);
        }
        if (oldFragment instanceof StatefulFragment) {
            ((StatefulFragment) oldFragment).setCurrent(false, referrer);
        }
    }

    @Override
    public boolean onBackPress() {
        // A nested delegate only consumes the press while its parent is in the viewport; an empty
        // stack returns false so the press passes on.
        if ((parent == null || FragmentUtil.isInViewport(parent)) && simpleBackStack.size() > 0) {
            setCurrentFragment(simpleBackStack.remove(simpleBackStack.size() - 1), true);
            return true;
        }
        return false;
    }

    @Override
    public void onEventBusEvent(EventBus.Event event) {
        // Events reaching the delegate are handed to the activity when it is itself a consumer,
        // and dropped otherwise.
        if (getActivity() instanceof EventBus.Consumer) {
            ((EventBus.Consumer) getActivity()).onEventBusEvent(event);
        }
    }

    public interface OnCurrentFragmentChangedListener {
        void onCurrentFragmentChanged(@IdRes int containerId, @NonNull Fragment newFragment, @Nullable Fragment oldFragment, boolean back);
    }

    /**
     * Contract for one switchable fragment: its id (the map key), title for the activity, target
     * container and the added flag the delegate keeps.
     */
    public interface FragmentEntry<T extends Fragment> {

        T getFragment();

        @IdRes
        int getId();

        String getTitle();

        boolean isAdded();

        void setAdded(boolean added);

        void onFragmentRefresh();

        @IdRes
        int getContainerId();

    }

    /**
     * Holds one fixed fragment; the delegate fills a zero container id and keeps the added flag up
     * to date.
     */
    public static class SimpleFragmentEntry<T extends Fragment> implements FragmentEntry<T> {

        @IdRes
        private final int id;
        private T fragment;
        private final String title;
        @IdRes
        private int containerId;
        private boolean added;

        public SimpleFragmentEntry(@IdRes int id, T fragment, String title) {
            this(id, fragment, title, 0);
        }

        public SimpleFragmentEntry(@IdRes int id, T fragment, String title, @IdRes int containerId) {
            this.id = id;
            this.fragment = fragment;
            this.title = title;
            this.containerId = containerId;
        }

        /**
         * Package-private so the delegate's restore step and the lazy subclass can swap the
         * fragment.
         */
        void setFragment(T fragment) {
            this.fragment = fragment;
        }

        public void setAdded(boolean added) {
            this.added = added;
        }

        public boolean isAdded() {
            return added;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public T getFragment() {
            return fragment;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public int getContainerId() {
            return containerId;
        }

        /**
         * Does nothing by default, so reselecting a simple entry has no visible effect.
         */
        @Override
        public void onFragmentRefresh() {
        }
    }

    /**
     * Creates its fragment on first access and caches it; removal clears the cache so a new
     * instance is built when the entry returns.
     */
    public static class LazyFragmentEntry<T extends Fragment> extends SimpleFragmentEntry<T> {

        private final Builder<T> builder;

        public LazyFragmentEntry(@IdRes int id, @NonNull Builder<T> builder, @Nullable String title) {
            this(id, builder, title, 0);
        }

        public LazyFragmentEntry(@IdRes int id, @NonNull Builder<T> builder, @Nullable String title, @IdRes int containerId) {
            super(id, null, title, containerId);
            this.builder = builder;
        }

        @Override
        public T getFragment() {
            T fragment = super.getFragment();
            // The builder runs only while the cache is empty; if it returns null, every later call
            // builds again.
            return fragment != null ? fragment : (T) Functions.checkedException(() -> {
                T newFragment = builder.newInstance();
                setFragment(newFragment);
                return newFragment;
            });
        }

        public interface Builder<T extends Fragment> {
            T newInstance();
        }
    }

    /**
     * Holds the current entry id and the ordered stack ids, in the same form that
     * onRestoreBackStack reads.
     */
    public static class SavedBackStack implements Serializable {
        int current;
        List<Integer> entries;

        SavedBackStack(int current, List<Integer> entries) {
            this.current = current;
            this.entries = entries;
        }
    }


}
