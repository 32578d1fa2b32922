/*
 * Builds FastAdapter teaser items in two sizes, S and M, from articles or bookmarks, and keeps one
 * shared preload placeholder. Each bookmark overload first builds the item from the bookmark's
 * article, then attaches the bookmark and sets the date again. Each collection overload skips
 * bookmarks with no article and logs a warning, so its result can be shorter than its input. Every
 * teaser is identified by the hash of its article's external id and gets the default, image and
 * media-icon state rules.
 */
package ch.srf.android.newsapp.adapter.item;

import androidx.annotation.NonNull;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.newsapp.adapter.state.DefaultUiStateRule;
import ch.srf.android.newsapp.adapter.state.TeaserImageStateRule;
import ch.srf.android.newsapp.adapter.state.TeaserMediaIconStateRule;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.Bookmark;

import com.mikepenz.fastadapter.IItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemFactory {
    /**
     * Created on first request and then reused, so every call to the getter returns this same
     * instance with one image-state rule attached.
     */
    private IItem preloadTeaserM;

    public IItem getPreloadTeaserM() {
        if (preloadTeaserM == null) {
            preloadTeaserM = new PreloadTeaserM().withRule(new TeaserImageStateRule());
        }
        return preloadTeaserM;
    }

    @NonNull
    public List<IItem> toArticleTeaserS(@NonNull Collection<Bookmark> bookmarks) {
        List<IItem> result = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            // The single-bookmark overload reads getExternalId() from the article, so a bookmark
            // without an article must be left out here rather than passed on.
            if (bookmark.getArticle() == null) {
                LogHelper.log(this, LogHelper.WARN, "bookmark article not set: {0}", bookmark);
                continue;
            }
            result.add(toArticleTeaserS(bookmark));
        }
        return result;
    }

    @NonNull
    public IItem toArticleTeaserS(@NonNull Bookmark bookmark) {
        // The cast holds because the Article overload always creates an ArticleTeaserS.
        ArticleTeaserS item = (ArticleTeaserS) this.toArticleTeaserS(bookmark.getArticle());
        item.setBookmarkEntity(bookmark);
        // Uses the article's publish date when the article is set and otherwise the bookmark's
        // creation date, replacing the date set from the article.
        item.setDate(bookmark.getArticle() != null ? bookmark.getArticle().getPublishedAt() : bookmark.getCreatedAt());
        return item;
    }

    @NonNull
    public IItem toArticleTeaserS(@NonNull Article article) {
        ArticleTeaserS item = new ArticleTeaserS();
        item.setExternalId(article.getExternalId());
        item.setTopic(article.getTopic());
        item.setTitle(article.getTitle());
        item.setDate(article.getPublishedAt());
        item.setImageUrl(article.getImageUrl());
        item.setSquareImageUrl(article.getSquareImageUrl());
        item.setMediaIcon(article.getMediaIcon());
        // The identifier comes from the external id's hashCode, so two items built from articles
        // with the same external id share an identifier.
        return item.withEntity(article)
                .withIdentifier(article.getExternalId().hashCode())
                .withRule(new DefaultUiStateRule())
                .withRule(new TeaserImageStateRule())
                .withRule(new TeaserMediaIconStateRule());
    }

    @NonNull
    public List<IItem> toArticleTeaserM(@NonNull Collection<Bookmark> bookmarks) {
        List<IItem> result = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            // This is the same filter as the S list. It keeps the single-bookmark overload from
            // reaching a null article.
            if (bookmark.getArticle() == null) {
                LogHelper.log(this, LogHelper.WARN, "bookmark article not set: {0}", bookmark);
                continue;
            }
            result.add(toArticleTeaserM(bookmark));
        }
        return result;
    }

    @NonNull
    public IItem toArticleTeaserM(Bookmark bookmark) {
        ArticleTeaserM item = (ArticleTeaserM) this.toArticleTeaserM(bookmark.getArticle());
        item.setBookmarkEntity(bookmark);
        item.setDate(bookmark.getArticle() != null ? bookmark.getArticle().getPublishedAt() : bookmark.getCreatedAt());
        return item;
    }

    @NonNull
    public IItem toArticleTeaserM(Article article) {
        // This builds the item like the S size, except that no square image URL is set.
        ArticleTeaserM item = new ArticleTeaserM();
        item.setExternalId(article.getExternalId());
        item.setTopic(article.getTopic());
        item.setTitle(article.getTitle());
        item.setDate(article.getPublishedAt());
        item.setImageUrl(article.getImageUrl());
        item.setMediaIcon(article.getMediaIcon());
        return item.withEntity(article)
                .withIdentifier(article.getExternalId().hashCode())
                .withRule(new DefaultUiStateRule())
                .withRule(new TeaserImageStateRule())
                .withRule(new TeaserMediaIconStateRule());
    }
}
