/*
 * Shows the user's bookmarked articles as a paged teaser list. An InfiniteScrollAdapter asks the
 * bookmark reducer for pages of PAGE_SIZE, shows placeholder teasers while a page loads, replaces
 * them with article teasers, and then syncs those articles with the CMS to update or drop stale
 * rows. Swipe-to-delete removes a bookmark, and an observer of the bookmark count reloads the list
 * when the count no longer matches the rows shown. The adapter, scroll adapter, pending request
 * (defer) and observer are shared by these paths, and onDestroyView releases all of them.
 */
package ch.srf.android.newsapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ch.srf.android.component.action.RecyclerSwipeAction;
import ch.srf.android.component.fragment.AbstractFragment;
import ch.srf.android.component.util.recyclerview.InfiniteScrollAdapter;
import ch.srf.android.component.view.holder.DialogViewHolder;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.activity.inflate.TeaserGrid;
import ch.srf.android.newsapp.adapter.ArticleAdapter;
import ch.srf.android.newsapp.adapter.BaseAdapter;
import ch.srf.android.newsapp.adapter.item.AbstractArticleTeaser;
import ch.srf.android.newsapp.adapter.item.ItemFactory;
import ch.srf.android.newsapp.analytics.BookmarkPageViewEvent;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.reducer.BookmarkReducer;
import ch.srf.android.newsapp.reducer.Reducer;
import ch.srf.android.newsapp.util.MediaQuery;
import ch.srf.android.newsapp.util.SettingsUtil;

import com.mikepenz.fastadapter.IItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BookmarkFragment extends AbstractFragment {
    /**
     * Number of bookmarks requested per page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Shared by all instances, and customizes how RecyclerViews are inflated with TeaserGrid.
     */
    private static final LayoutInflaterBuilder layoutInflaterBuilder = new LayoutInflaterBuilder()
            .customize(RecyclerView.class, new TeaserGrid());

    private ViewHolder viewHolder;
    private ItemFactory itemFactory = new ItemFactory();
    private InfiniteScrollAdapter<Collection<Bookmark>> infiniteScrollAdapter;
    private BaseAdapter adapter;
    /**
     * Handle of the bookmark request in flight. It is cancelled on reset and in onDestroyView so
     * that a late page is not delivered.
     */
    private Reducer.Defer<Collection<Bookmark>> defer;
    private Callback<Long> bookmarkChangeObserver;

    public void scrollTop() {
        viewHolder.recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Starts again from the first page. Because the loader then sees page 0, the list is replaced
     * by a fresh set of placeholders.
     */
    public void refresh() {
        infiniteScrollAdapter.reset();
        infiniteScrollAdapter.loadNext();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View cachedView) {
        // The no-data dialog stays hidden until a load returns nothing and the list is empty.
        viewHolder = new ViewHolder(layoutInflaterBuilder.from(getContext()).build().inflate(R.layout.fragment_bookmark, container, false));
        viewHolder.dialog.setVisibility(View.GONE);

        adapter = new ArticleAdapter();
        viewHolder.recyclerView.setAdapter(adapter);

        // The first page replaces the whole list with placeholders, and later pages append a
        // single placeholder. The request handle is kept in defer so that reset and destroy can
        // cancel it.
        infiniteScrollAdapter = new InfiniteScrollAdapter<Collection<Bookmark>>((page, callback) -> {
            setArticlePreloadTeaser(true, page == 0);
            defer = BeanConfig.bookmarkReducerBean.get(getContext()).getBookmarks(page, PAGE_SIZE, callback);
            return true;
        }).onSuccess((articles) -> {
            // Tablets get the M teaser layout and other devices get the S layout. Every loaded
            // page is then checked against the CMS.
            onArticleTeaserLoaded(AppUtil.isTablet(getContext()) ? itemFactory.toArticleTeaserM(articles) : itemFactory.toArticleTeaserS(articles));
            syncBookmarkArticlesFromCms(articles);
            return articles;
        }).onError(e -> {
            onArticleLoadingError(e);
            return e;
        }).onReset(() -> {
            // Cancelling here keeps a request started before the reset from delivering its page
            // into the reset list.
            if (defer != null) {
                defer.cancel();
                defer = null;
            }
        });

        infiniteScrollAdapter.bind(viewHolder.recyclerView);
        RecyclerSwipeAction.buildDeleteAction()
                .withBgColor(ContextCompat.getColor(getContext(), R.color.srfRed600))
                .in(getActivity())
                .to(viewHolder.recyclerView)
                .run(pos -> {
                    // The count observer is removed while the delete runs, so that the count
                    // change caused by this delete does not trigger onCheckChanged and a full
                    // reload. It is added back in both the success callback and the error
                    // callback.
                    BookmarkReducer bookmarkReducer = BeanConfig.bookmarkReducerBean.get(getContext());

                    bookmarkReducer.removeBookmarkCountObserver(bookmarkChangeObserver);
                    Article article = getArticle(pos);
                    bookmarkReducer.deleteBookmark(article,
                            new Callback2<>(r -> {
                                bookmarkReducer.observeBookmarkCount(bookmarkChangeObserver);
                                return r;
                            }, e -> {
                                LogHelper.log(this, LogHelper.ERROR, "delete bookmark", e);
                                bookmarkReducer.observeBookmarkCount(bookmarkChangeObserver);
                                return e;
                            }));
                    // The row is removed right away rather than waiting for the delete callback.
                    removeArticleFromView(article);
                });
        // The first page is requested before the count observer exists. The swipe handler reads
        // bookmarkChangeObserver only when it runs, by which time the field is set.
        refresh();

        bookmarkChangeObserver = new Callback2<>(c -> {
            onCheckChanged(c);
            return c;
        });
        BeanConfig.bookmarkReducerBean.get(getContext()).observeBookmarkCount(bookmarkChangeObserver);

        return viewHolder.itemView;
    }

    @Override
    protected void onConfigurationChanged() {
        super.onConfigurationChanged();
        if (viewHolder != null) {
            // Runs the Runnable, if any, that is stored on the recycler view under
            // srflib_tag_custom_chain.
            Runnable onConfigurationChanged = (Runnable) viewHolder.recyclerView.getTag(R.id.srflib_tag_custom_chain);
            if (onConfigurationChanged != null) {
                onConfigurationChanged.run();
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (infiniteScrollAdapter != null) {
            infiniteScrollAdapter.unbind();
            infiniteScrollAdapter = null;
        }

        // The reducer is looked up through the context, so the observer is only removed while a
        // context is available.
        if (bookmarkChangeObserver != null && getContext() != null) {
            BeanConfig.bookmarkReducerBean.get(getContext()).removeBookmarkCountObserver(bookmarkChangeObserver);
            bookmarkChangeObserver = null;
        }

        if (defer != null) {
            defer.cancel();
            defer = null;
        }

        if (adapter != null) {
            adapter.dispose();
            adapter = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The page view is only published while the fragment is attached.
        if (isAdded()) {
            new BookmarkPageViewEvent(new BookmarkPageViewEvent.Dto("Lesezeichen", 0))
                    .publish(this);
        }
    }

    private void onArticleLoadingError(Throwable e) {
        LogHelper.log(this, LogHelper.ERROR, "article could not retrieved from remote", e);
        // Removes every placeholder and then appends one placeholder item in their place.
        setArticlePreloadTeaser(false, false);
        adapter.add(itemFactory.getPreloadTeaserM());
    }

    private void onArticleTeaserLoaded(List<IItem> items) {
        // An empty page means no more bookmarks. Unbinding stops further page requests, and the
        // dialog appears only if no rows remain at all.
        if (items.size() == 0) {
            setArticlePreloadTeaser(false, false);
            infiniteScrollAdapter.unbind();
            onCheckNoData();
        } else {
            viewHolder.dialog.setVisibility(View.GONE);
            // New items are written starting at the position of the first placeholder, and any
            // placeholders that are left are removed afterwards.
            adapter.set(adapter.getAdapterPosition(itemFactory.getPreloadTeaserM()), items);
            setArticlePreloadTeaser(false, false);
        }
    }

    private void onCheckNoData() {
        if (adapter.getItemCount() == 0) {
            viewHolder.dialog.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called with the reducer's bookmark count. When the row count equals it, everything is loaded
     * and paging stops. Otherwise scrolling is rebound if needed and the list is reloaded from the
     * first page. Example: 12 rows and a count of 13 trigger a refresh.
     */
    private void onCheckChanged(long bookmarkCount) {
        // The observer can fire after onDestroyView has cleared the adapter.
        if (adapter == null) {
            return;
        }

        if (adapter.getItemCount() == bookmarkCount) {
            infiniteScrollAdapter.unbind();

        } else {
            if (!infiniteScrollAdapter.isBound()) {
                infiniteScrollAdapter.bind(viewHolder.recyclerView);
            }
            refresh();
        }

    }

    private Article getArticle(int pos) {
        // Returns null when no item exists at pos. Every item at pos is expected to be an
        // AbstractArticleTeaser that wraps an Article.
        AbstractArticleTeaser abstractArticleTeaser = (AbstractArticleTeaser) adapter.getItem(pos);
        return abstractArticleTeaser != null ? (Article) abstractArticleTeaser.getEntity() : null;
    }

    private boolean updateArticleInView(Article newArticle) {
        if (adapter != null) {
            // Rows are found by the hash code of the article's external id, and -1 means the
            // article is not shown.
            int pos = adapter.getPosition(newArticle.getExternalId().hashCode());
            if (pos != -1) {
                adapter.set(pos, AppUtil.isTablet(getContext()) ? itemFactory.toArticleTeaserM(newArticle) : itemFactory.toArticleTeaserS(newArticle));
                return true;
            }
        }
        return false;
    }

    boolean removeArticleFromView(Article articleToRemove) {
        if (adapter == null) {
            return false;
        }
        // Looks up the row the same way as updateArticleInView. After a removal the dialog is
        // shown if the list became empty.
        int pos = adapter.getPosition(articleToRemove.getExternalId().hashCode());
        if (pos != -1) {
            adapter.remove(pos);
            onCheckNoData();
            return true;
        }
        return false;
    }

    /**
     * With refill, the list is replaced by columns × rows placeholders, where rows is 2 when
     * landingPageImagesEnabled is set and 4 otherwise. Example: 3 columns without that setting
     * give 12 placeholders. Without refill, one placeholder is appended.
     */
    private void setArticlePreloadTeaser(boolean on, boolean refill) {
        IItem preloadTeaser = itemFactory.getPreloadTeaserM();
        if (on) {
            if (refill) {
                int spanCount = new MediaQuery().from(getContext()).columns();
                int spanInLength = SettingsUtil.getTransientSettings().getAsBoolean("landingPageImagesEnabled") ? 2 : 4;

                List<IItem> items = new ArrayList<>();
                for (int i = 0; i < spanCount * spanInLength; i++) {
                    items.add(preloadTeaser);
                }
                adapter.setNewList(items, false);
            } else {
                adapter.add(preloadTeaser);
            }
        } else {
            while (adapter.remove(preloadTeaser)) ;
        }
    }

    private void syncBookmarkArticlesFromCms(Collection<Bookmark> bookmarks) {
        BeanConfig.bookmarkReducerBean.get(getContext()).syncBookmarkArticlesFromCms(bookmarks, new Callback2<>(returns -> {
            // Each pair holds the stored article and the article fetched from the CMS. A null CMS
            // article removes the row, and a different one replaces the row's teaser.
            for (Pair<Article, Article> pair : returns) {
                if (pair.second == null) {
                    removeArticleFromView(pair.first);
                } else if (!pair.first.equals(pair.second)) {
                    updateArticleInView(pair.second);
                }
            }
            return returns;
        }));
    }

    /**
     * Turns the inherited dialog into the no-bookmarks message: transparent background, both
     * buttons hidden, and the bookmark icon.
     */
    static class ViewHolder extends DialogViewHolder {
        RecyclerView recyclerView;

        ViewHolder(View itemView) {
            super(itemView);

            recyclerView = itemView.findViewById(R.id.fragment_bookmark_recycler_view);
            dialogMessage.setText(R.string.dialog_bookmark_no_data_text);
            dialog.setBackgroundColor(Color.TRANSPARENT);
            dialogButton1.setVisibility(View.GONE);
            dialogButton2.setVisibility(View.GONE);

            ResourceHelper resourceHelper = ContextUtil.getResourceHelper(itemView.getContext());
            dialogIcon.setImageDrawable(resourceHelper.getDrawable(R.drawable.bookmarksmall_icon_android));
        }

    }


}
