/*
 * Reads articles through a local database cache backed by a remote articleinfo endpoint, and
 * stores article read states. In getArticle, the refresh step fetches and stores an article only
 * when caching is on and none is stored. The read step returns the stored article, or fetches
 * directly when the cacheEnabled setting is off. All work is wrapped in RequestAdapters and run
 * through the base call() in its default "read" mode.
 */
package ch.srf.android.newsapp.reducer;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.ArticleState;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.helper.JsonHelper;
import ch.srf.android.newsapp.persistence.OrmDatabase;

import java.io.IOException;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class ArticleReducer extends AbstractReducer<ArticleReducer.Resource, OrmDatabase> {

    private ch.srf.android.newsapp.converter.EntityConverter entityConverter;

    public static ArticleReducer newInstance(String base) {
        return new ArticleReducer() {
            @Override
            protected String getBase() {
                return base;
            }
        };
    }

    public ArticleReducer() {
        super(Resource.class);
    }

    public void setEntityConverter(ch.srf.android.newsapp.converter.EntityConverter entityConverter) {
        this.entityConverter = entityConverter;
    }

    /**
     * Writes the state to the database as a deferred request. It runs now unless a transaction in
     * "read" mode is open.
     */
    public Defer updateArticleState(ArticleState articleState, Callback<ArticleState> callback) {

        final RequestAdapter requestAdapter = new RequestAdapter(() -> db().updateArticleState(articleState));

        return call(requestAdapter, callback);
    }

    public Defer getArticle(final String articleId, Callback<Article> callback, boolean ignoreCache) {
        final RequestAdapter<Article> requestAdapter = new RequestAdapter<>(
                () -> {
                    // With caching off nothing is stored, so the read step below fetches from the
                    // network each time.
                    if (!isCacheEnabled()) {
                        LogHelper.log(this, LogHelper.DEBUG, "cache disabled");
                        return;
                    }

                    Article article = db().getArticle(articleId);
                    if (article == null) {
                        // Only a missing article triggers a fetch here; this step never replaces
                        // an article that is already stored.
                        article = requestArticle(articleId, null);
                        if (article != null){
                            db().updateArticle(article);
                        } else {
                            // When the conversion yields null nothing is stored, so the read step
                            // returns null.
                            LogHelper.log(this, LogHelper.WARN, "no article found - articleId: {0}", articleId);
                        }
                    }
                },
                () -> {
                    if (!isCacheEnabled()) {
                        LogHelper.log(this, LogHelper.DEBUG, "cache disabled");
                        return requestArticle(articleId, null);
                    }

                    return db().getArticle(articleId);
                },
                ignoreCache);
        return call(requestAdapter, callback);
    }

    public Reducer.Defer flushArticles(Callback<Void> callback) {
        return call(new Reducer.RequestAdapter(() -> {
            // Clears the database's cached data through the same deferred path as other requests.
            db().flushCachedData();
        }), callback);
    }

    /**
     * Requests an article from the remote resource and converts it.
     */
    Article requestArticle(final String externalId, Article parent) throws IOException {
        // A non-success response throws IOException through assertSuccess. Otherwise the body is
        // treated as a raw map and converted under the given parent.
        Response<Object> response = getResource().getArticle(externalId).execute();
        @SuppressWarnings("rawtypes") Map map = assertSuccess(response);
        @SuppressWarnings("unchecked") JsonHelper json = new JsonHelper(map);

        return entityConverter.toArticle(json, parent);
    }

    boolean isCacheEnabled() {
        // Caching counts as enabled when the setting is absent; only a stored false turns it off.
        Setting cacheEnabledSetting = db().getSetting("cacheEnabled");
        return cacheEnabledSetting == null || cacheEnabledSetting.getBoolean();
    }

    public interface Resource {
        @GET("articleinfo/{articleId}")
        Call<Object> getArticle(@Path("articleId") String articleId);
    }
}
