/*
 * Shows the news ticker as an expandable list of headlines, each with its description as a
 * sub-item, and polls for newer items once a minute while started. onStart loads the list behind a
 * progress bar and opens a requested item or the first one. Each later poll compares the new first
 * item with the stored one and, on a change, slides in an update button that shrinks to a small
 * round button after four seconds. Clicking it puts the new items above the old ones and restarts
 * the poll. onStop remembers the expanded item, stops polling and clears the list, so each start
 * reloads it.
 */
package ch.srf.android.newsapp.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.component.util.recyclerview.SmoothScroller;
import ch.srf.android.component.view.TextView;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.adapter.fastadapter.ExpandCollapseController;
import ch.srf.android.newsapp.adapter.item.NewsTickerBody;
import ch.srf.android.newsapp.adapter.item.NewsTickerHead;
import ch.srf.android.newsapp.analytics.NewsTickerExpandEvent;
import ch.srf.android.newsapp.entity.NewsTickerItem;
import ch.srf.android.newsapp.helper.AnimationHelper;

import com.mikepenz.fastadapter.ISubItem;
import com.mikepenz.fastadapter.adapters.FastItemAdapter;
import com.mikepenz.fastadapter.expandable.ExpandableExtension;

import java.util.ArrayList;
import java.util.List;

import java8.util.function.Consumer;

public class NewsTickerDetailFragment extends Fragment {
    /**
     * Built once and shared by every instance; showUpdateIcon replaces its listener before each
     * run, and the listener removes itself when the run ends.
     */
    private static final AnimationSet MOVE_IN_ANIMATION = AnimationHelper.builder()
            .setTranslateAnimation(0, 0, 150, 0)
            .build(200, new LinearOutSlowInInterpolator());

    private ViewHolder viewHolder;
    private FastItemAdapter<ExpandCollapseController.ExpandCollapseItem<? extends RecyclerView.ViewHolder>> fastItemAdapter;
    /**
     * Set on the adapter as its click listener; the lambda restyles the clicked row by its current
     * expanded state: an arrow turned 180 degrees, a neutral background and a top shadow when
     * expanded, and the white background with no shadow when collapsed. Each toggle also publishes
     * an expand event with the headline title, and the cast requires the clicked item to be a
     * NewsTickerHead.
     */
    private ExpandCollapseController<ExpandCollapseController.ExpandCollapseItem<? extends RecyclerView.ViewHolder>> expandCollapseController =
            new ExpandCollapseController<>((item, view) -> {
                if (!item.isExpanded()) {
                    ViewCompat.animate(view.findViewById(R.id.news_ticker_headline_arrow)).rotation(0).start();
                    view.findViewById(R.id.news_ticker_headline_content_container).setBackgroundResource(R.color.white_100);
                    view.findViewById(R.id.news_ticker_headline_top_shadow).setVisibility(View.GONE);
                } else {
                    ViewCompat.animate(view.findViewById(R.id.news_ticker_headline_arrow)).rotation(180).start();
                    view.findViewById(R.id.news_ticker_headline_content_container).setBackgroundResource(R.color.srfNeutral10);
                    view.findViewById(R.id.news_ticker_headline_top_shadow).setVisibility(View.VISIBLE);
                }
                new NewsTickerExpandEvent(((NewsTickerHead) item).getTitle(), item.isExpanded()).publish(view.getContext());
            });
    /**
     * Runs the one-minute poll; startTimerForUpdateCheck clears it before posting, so at most one
     * poll is pending. With no looper argument it uses the looper of the thread that creates the
     * fragment.
     */
    private Handler updateCheckerHandler = new Handler();
    /**
     * Holds only the delayed shrink of the update button, so it can be cancelled on click, stop or
     * configuration change without touching the poll.
     */
    private Handler morphToFabButtonHandler = new Handler();
    /**
     * Last list accepted from the reducer; each poll compares its first element with the newly
     * loaded first element.
     */
    private List<NewsTickerItem> newsTickerItems = new ArrayList<>();
    /**
     * Set from outside or by onStop, and consumed by the next first load whether or not a match is
     * found.
     */
    private String newsTickerItemToOpenUuid;
    private boolean openFirstItem;

    public void scrollTop() {
        if (viewHolder != null && viewHolder.recyclerView != null) {
            viewHolder.recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * True only when the layout manager is linear and row 0 is the first visible row; false before
     * the view exists.
     */
    public boolean isAtTheTop() {
        return viewHolder != null
                && viewHolder.recyclerView != null
                && viewHolder.recyclerView.getLayoutManager() != null
                && viewHolder.recyclerView.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) viewHolder.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The expandable extension lets each headline show its body sub-item, and the controller
        // set as click listener toggles them.
        fastItemAdapter = new FastItemAdapter<>();
        fastItemAdapter.addExtension(new ExpandableExtension<>(fastItemAdapter));
        fastItemAdapter.setOnClickListener(expandCollapseController);
        viewHolder = new ViewHolder(LayoutInflaterBuilder.getDefault(inflater).build()
                .inflate(R.layout.news_ticker_detail_fragment, container, false));
        final LinearLayoutManager linearLayoutManager = SmoothScroller.newInstance(getContext()).with(viewHolder.recyclerView)
                .buildLinearLayoutManager();
        viewHolder.recyclerView.setLayoutManager(linearLayoutManager);
        viewHolder.recyclerView.setAdapter(fastItemAdapter);
        return viewHolder.parent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // true shows the progress bar and sends the result to setItemsForFirstTime, which replaces
        // whatever the adapter holds.
        loadNewsTickerItems(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remember the expanded headline so the reload in onStart reopens it; when nothing is
        // expanded, any uuid set earlier is kept.
        NewsTickerHead firstExpandedItem = (NewsTickerHead) expandCollapseController.getFirstExpandedItem(fastItemAdapter);
        if (firstExpandedItem != null) {
            setNewsTickerItemToOpenUuid(firstExpandedItem.getUuid());
        }
        // Stop the periodic update check
        updateCheckerHandler.removeCallbacksAndMessages(null);
        if (fastItemAdapter != null) {
            fastItemAdapter.clear();
            viewHolder.line.setVisibility(View.GONE);
            // The offered update belongs to the cleared list; the next poll offers it again.
            viewHolder.updateButton.clearAnimation();
            morphToFabButtonHandler.removeCallbacksAndMessages(null);
            viewHolder.updateButton.setOnClickListener(null);
            viewHolder.updateButton.setVisibility(View.INVISIBLE);
            // Return the hidden button to its wide shape, ready for the next slide-in.
            morphToFabButton(true);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reset button to morph back to it's default state
        viewHolder.updateButton.setVisibility(View.INVISIBLE);
        morphToFabButtonHandler.removeCallbacksAndMessages(null);
        morphToFabButton(true);
        // Restart the one-minute poll. The stored list is unchanged, so if the first item still
        // differs, the next poll offers the update again.
        startTimerForUpdateCheck();
    }

    public void setNewsTickerItemToOpenUuid(@Nullable String newsTickerItemToOpenUuid) {
        this.newsTickerItemToOpenUuid = newsTickerItemToOpenUuid;
    }

    public void setOpenFirstItem(boolean openFirstItem) {
        this.openFirstItem = openFirstItem;
    }

    /**
     * false is the background poll: its result goes to
     * resetTimerAndShowUpdateIconIfNewDataIsAvailable, and the shown list stays as it is until the
     * user clicks update. Once the context is obsolete nothing is requested and nothing is
     * rescheduled, which ends the polling chain.
     */
    private void loadNewsTickerItems(boolean showLoaderBar) {
        if (ContextUtil.isObsolete(getContext())) {
            return;
        }
        if (showLoaderBar) {
            showProgressBar();
            BeanConfig.getNewsTickerReducer(getContext()).getNewsTickerItems(new NewsTickerItemsCallback(this::setItemsForFirstTime, this));
        } else {
            BeanConfig.getNewsTickerReducer(getContext()).getNewsTickerItems(new NewsTickerItemsCallback(this::resetTimerAndShowUpdateIconIfNewDataIsAvailable, this));
        }
    }

    private void setItemsForFirstTime(final List<NewsTickerItem> newsTickerItems) {
        this.newsTickerItems = newsTickerItems;
        // Passing 0 maps every item and marks none as animated, because position < 0 never holds.
        fastItemAdapter.set(toHeadlineModels(newsTickerItems, 0));
        viewHolder.line.setVisibility(View.VISIBLE);
        hideProgressBar();
        // The timer starts only after the list is stored, so the first poll compares against this
        // list.
        startTimerForUpdateCheck();
        openNewsTickerItemIfAvailable();
    }

    private void openNewsTickerItemIfAvailable() {
        // Nothing is expanded automatically while a screen reader is on.
        if (ContextUtil.isObsolete(getContext()) || AppUtil.isScreenReaderEnabled(getContext())) {
            return;
        }
        if (newsTickerItemToOpenUuid != null) {
            // Index i matches the adapter position because setItemsForFirstTime maps all items in
            // order and nothing is expanded yet.
            for (int i = 0; i < newsTickerItems.size(); i++) {
                final NewsTickerItem newsTickerItem = newsTickerItems.get(i);
                if (newsTickerItemToOpenUuid.equals(newsTickerItem.getUuid())) {
                    expandCollapseController.expandItem(fastItemAdapter, i);
                    final int finalIndex = i;
                    // The 400 ms delay lets the expansion begin before the list scrolls to that
                    // row.
                    new Handler(Looper.getMainLooper()).postDelayed(
                            () -> viewHolder.recyclerView.smoothScrollToPosition(finalIndex)
                            , 400);
                    break;
                }
            }
            // Cleared even when no item matched, so a later load does not try again.
            newsTickerItemToOpenUuid = null;
        } else if (openFirstItem) {
            expandCollapseController.expandItem(fastItemAdapter, 0);
        }
    }

    /**
     * When an update is found the timer is not restarted, so polling pauses while the button is
     * offered. It resumes from onUpdateButtonClicked or a configuration change.
     */
    private void resetTimerAndShowUpdateIconIfNewDataIsAvailable(final List<NewsTickerItem> newLoadedNewsTickerItems) {
        if (isNewNewsTickerItemAvailable(newLoadedNewsTickerItems)) {
            final int positionUntilOldItemsStart = getPositionUntilOldItemsStart(newLoadedNewsTickerItems);
            showUpdateIcon(newLoadedNewsTickerItems, positionUntilOldItemsStart);
        } else {
            startTimerForUpdateCheck();
        }
    }

    /**
     * Checks if the newly loaded list starts with a different item than the already loaded list
     */
    private boolean isNewNewsTickerItemAvailable(List<NewsTickerItem> newLoadedNewsTickerItems) {
        // A null or empty result never leads to an update offer; the caller only restarts the
        // timer.
        if (newLoadedNewsTickerItems == null) {
            return false;
        }
        if (newLoadedNewsTickerItems.isEmpty()) {
            return false;
        }
        if (newsTickerItems.isEmpty()) {
            // If there were no news before, just show it - an update icon must appear
            return true;
        }
        // If the old first item is not equals to the new first item, then we have an update
        return !newsTickerItems.get(0).equals(newLoadedNewsTickerItems.get(0));
    }

    /**
     * Returns the position (0-based) until the old items start to appear in the new list of items
     *
     * @param newLoadedNewsTickerItems the newly loaded {@link NewsTickerItem}
     * @return the position until the items should be added to the view (old item until there are still old items)
     */
    private int getPositionUntilOldItemsStart(final List<NewsTickerItem> newLoadedNewsTickerItems) {
        // Searches the new list for the old first item. Example: old [A, B, C], new [X, Y, A, B]
        // returns 2. Without old items, every new item is added.
        if (this.newsTickerItems.isEmpty()) {
            // With no old items this is the last index, and the +1 in setItemsWithUpdatedOnes then
            // maps the whole new list: 4 new items give 3, and all 4 are added.
            return newLoadedNewsTickerItems.size() - 1;
        }
        for (int i = 0; i < newLoadedNewsTickerItems.size(); i++) {
            // Only the old first item is searched for, using NewsTickerItem.equals. If it is never
            // found, 0 is returned and setItemsWithUpdatedOnes adds just the first new item.
            if (newLoadedNewsTickerItems.get(i).equals(this.newsTickerItems.get(0))) {
                return i;
            }
        }
        // If no old item has been found at all - just add to the top (position 0)
        return 0;
    }

    /**
     * Show update icon if new items are available
     *
     * @param positionUntilOldItemsStart the position until the old loaded items start to appear in the newly loaded items
     * @param newLoadedNewsTickerItems   list of {@link NewsTickerItem}
     */
    private void showUpdateIcon(final List<NewsTickerItem> newLoadedNewsTickerItems, final int positionUntilOldItemsStart) {
        // The listener captures this poll's list and position, so a later click applies exactly
        // what this poll found.
        MOVE_IN_ANIMATION.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Text and visibility are set when the slide-in starts, so the button first
                // appears at the start of its motion.
                viewHolder.updateButton.setText(R.string.update_available);
                viewHolder.updateButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Removing itself keeps the shared static animation from calling back into this
                // fragment on a later run.
                animation.setAnimationListener(null);
                // The click listener is attached only after the slide-in ends, so the button
                // cannot be used while it moves.
                viewHolder.updateButton.setOnClickListener(v -> onUpdateButtonClicked(newLoadedNewsTickerItems, positionUntilOldItemsStart));
                viewHolder.updateButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                // Morph to FAB button after four seconds
                morphToFabButtonHandler.postDelayed(() -> morphToFabButton(false), 4000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        viewHolder.updateButton.startAnimation(MOVE_IN_ANIMATION);
    }

    /**
     * reverse=false shrinks the wide update button into a small round one by running width,
     * padding and horizontal translation together for 200 ms. reverse=true plays each animator
     * backwards on its own, from the small values back to the wide ones, without the set or its
     * 200 ms duration.
     */
    private void morphToFabButton(boolean reverse) {
        if (getActivity() == null) {
            // Not attached to activity anymore - no need to morph it to fab button
            return;
        }
        final ResourceHelper resourceHelper = ContextUtil.getResourceHelper(requireContext());
        // Each frame writes the animated width into the layout params and sets them again, which
        // makes the button lay itself out at the new width.
        final ValueAnimator widthAnimator = ValueAnimator.ofFloat(
                resourceHelper.getDimenAsPx(R.dimen.news_ticker_detail_fragment_update_button_width),
                resourceHelper.getDimenAsPx(R.dimen.news_ticker_detail_fragment_update_fab_button_width));
        widthAnimator.addUpdateListener(animator -> {
            float value = (Float) animator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = viewHolder.updateButton.getLayoutParams();
            layoutParams.width = (int) value;
            viewHolder.updateButton.setLayoutParams(layoutParams);
        });
        final ValueAnimator paddingAnimator = ValueAnimator.ofFloat(
                resourceHelper.getDimenAsPx(R.dimen.news_ticker_detail_fragment_update_fab_padding_big),
                resourceHelper.getDimenAsPx(R.dimen.news_ticker_detail_fragment_update_fab_padding_small));
        paddingAnimator.addUpdateListener(animator -> {
            float value = (Float) animator.getAnimatedValue();
            viewHolder.updateButton.setPadding((int) value, 0, (int) value, 0);
        });

        // The screen width in pixels sets how far the button travels: half the width minus the
        // round button's width, e.g. 540 - 168 = 372 px on a 1080 px screen with a 168 px round
        // button.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Translations
        final ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(viewHolder.updateButton, "translationX",
                0f, (float) (metrics.widthPixels / 2.0)
                - resourceHelper.getDimenAsPx(R.dimen.news_ticker_detail_fragment_update_fab_button_width));
        translationAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The label is cleared and clicks are blocked while the button moves. Clicks come
                // back at the end, so the small button keeps the listener set after the slide-in.
                viewHolder.updateButton.setText("");
                viewHolder.updateButton.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeAllListeners();
                viewHolder.updateButton.setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(200);
        if (reverse) {
            translationAnimator.reverse();
            widthAnimator.reverse();
            paddingAnimator.reverse();
        } else {
            animatorSet.play(translationAnimator).with(widthAnimator).with(paddingAnimator);
            animatorSet.start();
        }
    }

    /**
     * Update list with new {@link NewsTickerItem}
     *
     * @param positionFromWhereOldItemsAppear the position from where the old items start to appear
     * @param newLoadedNewsTickerItems         list of {@link NewsTickerItem}
     */
    private void onUpdateButtonClicked(final List<NewsTickerItem> newLoadedNewsTickerItems, final int positionFromWhereOldItemsAppear) {
        // Cancel the pending shrink and detach the listener before hiding, so a second click or a
        // late shrink cannot act on an update that has already been used.
        morphToFabButtonHandler.removeCallbacksAndMessages(null);
        viewHolder.updateButton.setOnClickListener(null);
        viewHolder.updateButton.setVisibility(View.INVISIBLE);
        setItemsWithUpdatedOnes(newLoadedNewsTickerItems, positionFromWhereOldItemsAppear);
        // The hidden button goes back to its wide shape, then polling resumes and now compares
        // against the new list.
        morphToFabButton(true);
        startTimerForUpdateCheck();
    }

    private void setItemsWithUpdatedOnes(final List<NewsTickerItem> newsTickerItems, final int positionFromWhereOldItemsAppear) {
        // Only the new list is stored, while the adapter keeps the old rows below the inserted
        // ones. Example: rows [A, B, C], new list [X, Y, A, B], position 2. A is collapsed, which
        // takes its body out of the list, and then removed; X, Y and A are inserted at 0, giving
        // [X, Y, A, B, C].
        this.newsTickerItems = newsTickerItems;
        if (!fastItemAdapter.getAdapterItems().isEmpty()) {
            // Before we set the items - collapse the first news ticker
            expandCollapseController.collapseItem(fastItemAdapter, 0);
            // Replace the first item with the new items up to and including the old first one
            fastItemAdapter.remove(0);
        }
        // The mapping limit is position + 1, so every inserted row gets the animated flag.
        fastItemAdapter.add(0, toHeadlineModels(newsTickerItems, positionFromWhereOldItemsAppear + 1));
        viewHolder.recyclerView.smoothScrollToPosition(0);
        if (viewHolder.recyclerView.getLayoutManager() != null) {
            // Moves accessibility focus to the top row; getChildAt may return null when no row is
            // laid out.
            final View childView = viewHolder.recyclerView.getLayoutManager().getChildAt(0);
            if (childView != null) {
                childView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    /**
     * Map list from {@link NewsTickerItem} to list from {@link NewsTickerHead}
     *
     * @param newsTickerItems             the list of {@link NewsTickerItem} which must be mapped to item models of type {@link NewsTickerHead}
     * @param animateMoveInAndOutItemFrom 0 to map all items, otherwise the number of items to map; these items are animated
     * @return list of {@link NewsTickerHead}
     */
    private List<NewsTickerHead> toHeadlineModels(List<NewsTickerItem> newsTickerItems, int animateMoveInAndOutItemFrom) {
        List<NewsTickerHead> newsTickerHeadModels = new ArrayList<>();
        for (int i = 0; i < newsTickerItems.size(); i++) {
            // With a limit n, only indices 0 to n-1 are mapped, e.g. n = 3 over six items yields
            // three heads.
            if (animateMoveInAndOutItemFrom != 0 && i >= animateMoveInAndOutItemFrom) {
                break;
            }
            newsTickerHeadModels.add(mapToNewsTickerHeadlineModelWithNewsTickerBodyAsSubItem(getContext(), i, newsTickerItems.get(i), animateMoveInAndOutItemFrom));
        }
        return newsTickerHeadModels;
    }

    private NewsTickerHead mapToNewsTickerHeadlineModelWithNewsTickerBodyAsSubItem(Context context, int position, NewsTickerItem newsTickerItem,
                                                                                   int size) {
        // The second argument marks the first row. The last argument is the animated flag,
        // position < size, which holds for every mapped row when size > 0 and for none when size
        // is 0.
        NewsTickerHead model = new NewsTickerHead(newsTickerItem.getUuid(),
                position == 0,
                newsTickerItem.getTitle(),
                NewsTickerItem.getDateFormatted(context, newsTickerItem.getDate()),
                (position < size));
        // Each head gets exactly one body sub-item holding the description, which the expandable
        // extension shows when the head is expanded.
        NewsTickerBody body = new NewsTickerBody(newsTickerItem.getDescription());
        List<ISubItem<?>> bodies = new ArrayList<>();
        bodies.add(body);
        model.setSubItems(bodies);
        return model;
    }

    private void showProgressBar() {
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setIndeterminate(true);
    }

    private void hideProgressBar() {
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.progressBar.setIndeterminate(false);
    }

    /**
     * Called after the first load, after a poll with no update, after an error, after an update
     * click and after a configuration change. The posted runnable starts a background poll one
     * minute later.
     */
    private void startTimerForUpdateCheck() {
        updateCheckerHandler.removeCallbacksAndMessages(null);
        updateCheckerHandler.postDelayed(() -> loadNewsTickerItems(false), DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Looks up the fragment's views once from the inflated layout; parent is the view that
     * onCreateView returns.
     */
    static class ViewHolder {
        View parent, line;
        ProgressBar progressBar;
        TextView updateButton;
        RecyclerView recyclerView;

        ViewHolder(final View parent) {
            this.parent = parent;
            line = parent.findViewById(R.id.news_ticker_detail_line);
            progressBar = parent.findViewById(R.id.news_ticker_detail_progress);
            updateButton = parent.findViewById(R.id.news_ticker_detail_update_button);
            recyclerView = parent.findViewById(R.id.news_ticker_detail_recycler_view);
        }
    }

    /**
     * Forwards a successful load to the given consumer. Errors are logged and the next poll is
     * scheduled; after a failed initial load the progress bar stays.
     */
    static class NewsTickerItemsCallback implements Callback<List<NewsTickerItem>> {
        private final Consumer<List<NewsTickerItem>> newsTickerItemsConsumer;
        /**
         * Kept so that an error can reschedule the poll and isObsolete can check the fragment's
         * context.
         */
        private final NewsTickerDetailFragment newsTickerDetailFragment;

        NewsTickerItemsCallback(Consumer<List<NewsTickerItem>> newsTickerItemsConsumer, NewsTickerDetailFragment newsTickerDetailFragment) {
            this.newsTickerItemsConsumer = newsTickerItemsConsumer;
            this.newsTickerDetailFragment = newsTickerDetailFragment;
        }

        @Override
        public void onSuccess(final List<NewsTickerItem> newsTickerItems) {
            newsTickerItemsConsumer.accept(newsTickerItems);
        }

        @Override
        public void onError(final Throwable throwable) {
            LogHelper.log(this, LogHelper.ERROR, "request article", throwable);
            newsTickerDetailFragment.startTimerForUpdateCheck();
        }

        @Override
        public boolean isObsolete() {
            // Reports obsolete once the fragment no longer has a live context.
            return ContextUtil.isObsolete(newsTickerDetailFragment.getContext());
        }
    }
}
