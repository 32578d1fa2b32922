/*
 * Marks an article as read once its state lookup finishes. On success it stamps the found state,
 * or a new one when null, with the article's external id, "read" and the current time. On error it
 * logs the failure and stamps a fresh state the same way. Both paths store the state through
 * reducer.updateArticleState.
 */
package ch.srf.android.newsapp.reducer;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.ArticleState;

import java.util.Date;

class ArticleStateCallback implements Callback<ArticleState> {

    /**
     * reducer and article must be set before either callback method runs.
     */
    ArticleReducer reducer;
    Article article;
    Callback callback;

    @Override
    public void onSuccess(ArticleState value) {

        if (value == null) {
            value = new ArticleState();
        }

        value.setExternalId(article.getExternalId());
        value.setState("read");
        value.setDate(new Date());

        reducer.updateArticleState(value, callback);
    }

    @Override
    public void onError(Throwable error) {
        LogHelper.log(this, LogHelper.ERROR, "error while tried to retrieve article state", error);

        ArticleState value = new ArticleState();
        value.setExternalId(article.getExternalId());
        value.setState("read");
        value.setDate(new Date());

        reducer.updateArticleState(value, callback);
    }

    @Override
    public boolean isObsolete() {
        // A null wrapped callback means this callback is never obsolete.
        return callback != null && callback.isObsolete();
    }
}
