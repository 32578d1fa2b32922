/*
 * Sets a click listener that opens the clicked article teaser's article through a ShowArticle
 * command and reports clicks on other items as unhandled.
 */
package ch.srf.android.newsapp.adapter;

import ch.srf.android.core.activity.Referrer;
import ch.srf.android.newsapp.activity.command.ShowArticle;
import ch.srf.android.newsapp.adapter.fastadapter.OnItemClickDelegate;
import ch.srf.android.newsapp.adapter.item.AbstractArticleTeaser;
import ch.srf.android.newsapp.adapter.item.AbstractItem;
import ch.srf.android.newsapp.entity.Article;

import java.util.Objects;

/**
 * Adapter whose article teasers open the article when clicked.
 */
public class ArticleAdapter extends BaseAdapter<AbstractItem<?, ?>> {

    public ArticleAdapter() {
        super();

        setOnClickListener(new OnItemClickDelegate<>((view, fastAdapter, item, position) -> {
            // Only teasers with a non-null entity launch; the referrer label is 1-based, so
            // position 0 becomes "Teaser #1".
            if (item instanceof AbstractArticleTeaser && item.getEntity() != null) {
                // Whether the click counts as handled is whatever launch returns.
                return new ShowArticle((Article) Objects.requireNonNull(((AbstractArticleTeaser)item).getEntity()))
                        .rightToLeft()
                        .reverseLeftToRight()
                        .forResult(1)
                        .refer(new Referrer(view.getContext(), "Landingpageteaser", "Teaser #" + (position + 1)))
                        .launch(view.getContext());
            }

            // Any other item leaves the click unhandled.
            return false;
        }));
    }
}
