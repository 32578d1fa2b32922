/*
 * Loads TV program show details over HTTP and turns them into a TvShow entity. Resource declares
 * the GET endpoint. getTvShow executes it, casts the body to a map, wraps it in a JsonHelper and
 * hands it to the injected entity converter. newInstance builds an anonymous subclass whose
 * getBase returns the given base, and getTvpUrl builds URLs from it. entityConverter must be set
 * before getTvShow runs.
 */
package ch.srf.android.newsapp.reducer;

import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.persistence.OrmDatabase;
import ch.srf.android.newsapp.entity.TvShow;
import ch.srf.android.newsapp.helper.JsonHelper;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class TvpReducer extends AbstractReducer<TvpReducer.Resource, OrmDatabase> {

    private ch.srf.android.newsapp.converter.EntityConverter entityConverter;

    /**
     * The returned reducer overrides only getBase, so every URL from getTvpUrl starts with the
     * given base.
     */
    public static TvpReducer newInstance(final String base) {
        return new TvpReducer() {
            @Override
            protected String getBase() {
                return base;
            }
        };
    }

    public TvpReducer() {
        super(Resource.class);
    }

    public ch.srf.android.newsapp.converter.EntityConverter getEntityConverter() {
        return entityConverter;
    }

    public void setEntityConverter(ch.srf.android.newsapp.converter.EntityConverter entityConverter) {
        this.entityConverter = entityConverter;
    }

    public String getTvpUrl() {
        return getTvpUrl("/programm/tv/app");
    }

    /**
     * The path is appended as is. A base ending in a slash combined with the default path, which
     * starts with one, yields a double slash.
     */
    public String getTvpUrl(final String path) {
        return getBase() + path;
    }

    @SuppressWarnings("unchecked")
    public Defer getTvShow(final String showId, Callback<TvShow> callback) {
        return call(new RequestAdapter<>(() -> {
            // The cast means the response body is expected to be a JSON object.
            Map<String, Object> result = (Map<String, Object>) assertSuccess(getResource().getProgramInfo(showId).execute());
            return getEntityConverter().toTvShow(new JsonHelper(result));
        }), callback);
    }

    public interface Resource {

        /**
         * A relative path resolved against the Retrofit base URL, with showId filled into the
         * placeholder.
         */
        @GET("programm/tv/api/show/{showId}")
        Call<Object> getProgramInfo(@Path("showId") String showId);
    }
}
