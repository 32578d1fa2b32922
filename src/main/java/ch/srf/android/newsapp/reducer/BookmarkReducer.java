/*
 * Keeps a user's bookmarked articles in OrmDatabase and answers bookmark queries, running each
 * database step through the inherited call(...) with a "read" or "write" tag. createBookmark
 * resolves the article through ArticleReducer before storing, and getBookmarks and
 * syncBookmarkArticlesFromCms refresh stored article copies the same way. Writes that add or
 * remove rows fire "bookmarkCount", the key that observeBookmarkCount subscribes to. While
 * isTransaction() is true, every create, update or delete also records the resulting bookmarked
 * flag in trxBookmarkedState, isBookmarked answers from that map, and onTrxFinished empties it.
 */
package ch.srf.android.newsapp.reducer;

import android.content.Context;
import android.util.Pair;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.intf.callback.Callback2;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.persistence.OrmDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BookmarkReducer extends AbstractReducer<BookmarkReducer.Resource, OrmDatabase> implements ContextAware {

    private ArticleReducer articleReducer;
    private Context context;
    /**
     * Maps an article external id to its bookmarked flag. It is filled only while isTransaction()
     * is true and is cleared in onTrxFinished; a missing key makes isBookmarked fall back to the
     * database.
     */
    private Map<String, Boolean> trxBookmarkedState = new HashMap<>();

    public ArticleReducer getArticleReducer() {
        return articleReducer;
    }

    public void setArticleReducer(ArticleReducer articleReducer) {
        this.articleReducer = articleReducer;
    }

    public void createBookmark(String articleExternalId, Callback<Bookmark> callback) {
        // The error lambda forwards the failure to callback, so no bookmark is stored when the
        // article cannot be loaded.
        getArticleReducer().getArticle(articleExternalId, new Callback2<>(article -> {
            // An existing row for this article is reused with the fresh article attached, so
            // creating twice updates one bookmark instead of adding a second.
            Bookmark bookmark = db().getBookmark(article);
            if(bookmark != null) {
                bookmark.setArticle(article);
            } else {
                bookmark = new Bookmark(article, new Date());
            }
            updateBookmark(bookmark, callback);
            // Keyed by bookmark.getArticleId(); a bookmark flagged deleted is recorded as not
            // bookmarked.
            storeTrxArticleBookmarkState(bookmark.getArticleId(), !bookmark.getDeleted());
            return article;
        }, err -> {
            callback.onError(err);
            return err;
        }), true);
    }

    public void updateBookmark(Bookmark bookmark, Callback<Bookmark> callback) {
        call(new RequestAdapter(() -> {
            // An id of 0 marks a bookmark not yet stored. The flag is read before the write so the
            // write cannot change it, and only such inserts fire "bookmarkCount", because updating
            // an existing row leaves the count as it was.
            boolean isNew = bookmark.getId() == 0;
            db().updateBookmark(bookmark);

            if(isNew) {
                fireOnChanged("bookmarkCount");
            }
        }, () -> bookmark, true), callback, "write");

        // Runs outside the lambda, right after call(...) returns, so isBookmarked in the same
        // transaction sees the new state.
        storeTrxArticleBookmarkState(bookmark.getArticleId(), !bookmark.getDeleted());
    }

    public void deleteBookmark(Article article, Callback<Void> callback) {
        deleteBookmark(article.getExternalId(), callback);
    }

    public void deleteBookmark(String articleExternalId, Callback<Void> callback) {
        call(new RequestAdapter(() -> {
            db().deleteBookmark(articleExternalId);
            fireOnChanged("bookmarkCount");
        }), callback, "write");
        // Deleting always records false for the article, whether or not a row existed.
        storeTrxArticleBookmarkState(articleExternalId, false);
    }

    public void isBookmarked(String articleExternalId, Callback<Long> callback) {
        call(new RequestAdapter(() -> {
            // Inside a transaction a cached flag becomes 1 or 0, giving callers the same Long
            // shape as the database count. With no cached entry, the database count is used.
            if(isTransaction()) {
                Boolean trxArticleBookmarked = getTrxArticleBookmarkState(articleExternalId);
                if(trxArticleBookmarked != null) {
                    return trxArticleBookmarked ? 1L : 0L;
                }
            }
            return db().getBookmarkCount(articleExternalId);
        }), callback, "read");
    }

    public void observeBookmarkCount(Callback<Long> callback) {
        // db().getBookmarkCount() is handed to subscribe as the value source for the
        // "bookmarkCount" key that the writes in this class fire.
        subscribe("bookmarkCount", () -> db().getBookmarkCount(), callback);
    }

    public void removeBookmarkCountObserver(Callback<Long> callback) {
        unsubscribe("bookmarkCount", callback);
    }

    public void getBookmarkCount(Callback<Long> callback, boolean observe) {
        call(new RequestAdapter(() -> {
            return db().getBookmarkCount();
        }), callback, "read");
        // With observe true the same callback gets the one-off count and is then subscribed;
        // removeBookmarkCountObserver with that callback ends the updates.
        if(observe) {
            observeBookmarkCount(callback);
        }
    }

    public Defer<Collection<Bookmark>> getBookmarks(int offset, int count, Callback<Collection<Bookmark>> callback) {
        return call(new RequestAdapter(() -> {
            Collection<Bookmark> bookmarks = db().getBookmarks(offset, count);

            for(Bookmark bookmark : bookmarks) {
                // Bookmarks stored with only an article id get their article fetched via
                // requestArticle and written back, so later reads find it attached. A bookmark
                // with neither article nor id is returned as is.
                if(bookmark.getArticle() == null && bookmark.getArticleId() != null) {
                    bookmark.setArticle(getArticleReducer().requestArticle(bookmark.getArticleId(), null));
                    db().updateBookmark(bookmark);
                }
            }
            return bookmarks;
        }), callback, "read");
    }

    /**
     * For each bookmark the stored article is requested again. If none comes back the bookmark is
     * deleted; if it differs it is replaced and saved. The result holds one (old, new) pair per
     * bookmark in input order, with new null for deleted ones. For example, bookmarks for articles
     * a, b and c, where b no longer exists, give (a, a'), (b, null), (c, c').
     */
    public Defer syncBookmarkArticlesFromCms(Collection<Bookmark> bookmarks, Callback<Collection<Pair<Article, Article>>> callback) {
        return call(new RequestAdapter(() -> {
            boolean touched = false;
            Collection<Pair<Article, Article>> changedArticles = new ArrayList<>();

            for(Bookmark bookmark : bookmarks) {
                Article oldArticle = bookmark.getArticle();

                Article newArticle = articleReducer.requestArticle(oldArticle.getExternalId(), null);
                if(newArticle == null) {
                    db().deleteBookmark(oldArticle);
                    touched = true;
                } else {
                    if(!oldArticle.equals(newArticle)) {
                        if(LogHelper.isEnabled(LogHelper.INFO)) LogHelper.log(BookmarkReducer.this, LogHelper.INFO, "article changed: {0} != {1}", oldArticle, newArticle);
                        bookmark.setArticle(newArticle);
                        db().updateBookmark(bookmark);
                    }
                }

                // touched is never reset inside the loop, so after the first deletion
                // "bookmarkCount" fires for that bookmark and for every later one.
                if(touched) {
                    fireOnChanged("bookmarkCount");
                }

                changedArticles.add(new Pair<>(oldArticle, newArticle));
            }

            return changedArticles;
        }), callback, "write");
    }

    @Override
    protected void onTrxFinished(Trx trx) {
        super.onTrxFinished(trx);
        // Runs after the parent's handling, so the next transaction starts with no cached flags
        // and reads from the database.
        trxBookmarkedState.clear();
    }

    public interface Resource {
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Outside a transaction nothing is cached, so isBookmarked then always goes to the database.
     */
    private void storeTrxArticleBookmarkState(String articleExternalId, boolean isBookmarked) {
        if(isTransaction()) {
            trxBookmarkedState.put(articleExternalId, isBookmarked);
        }
    }

    private Boolean getTrxArticleBookmarkState(String articleExternalId) {
        return trxBookmarkedState.get(articleExternalId);
    }
}
