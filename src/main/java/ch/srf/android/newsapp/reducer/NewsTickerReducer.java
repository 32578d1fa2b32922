/*
 * Downloads the news ticker from a JSON endpoint and caches it in OrmDatabase, refreshing storage
 * before reading the stored items back. Instances come only from newInstance, which binds the
 * service base address at runtime.
 */
package ch.srf.android.newsapp.reducer;

import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.newsapp.entity.NewsTickerItem;
import ch.srf.android.newsapp.persistence.OrmDatabase;

import com.google.gson.GsonBuilder;

import java.util.List;

import retrofit2.Call;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

public class NewsTickerReducer extends AbstractReducer<NewsTickerReducer.Resource, OrmDatabase> {

    public static NewsTickerReducer newInstance(String base) {
        // The anonymous subclass lets a caller-supplied base override getBase; the private
        // constructor allows no other way to create an instance.
        return new NewsTickerReducer() {

            @Override
            protected String getBase() {
                return base;
            }
        };
    }

    private NewsTickerReducer() {
        // Dates are parsed as timestamps with milliseconds and a numeric zone offset such as
        // +0100.
        super(Resource.class, GsonConverterFactory.create(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create()));
    }

    public Defer getNewsTickerItems(Callback<List<NewsTickerItem>> callback) {
        // Forced update is true, so each call downloads and replaces the stored items before
        // reading them.
        return call(new RequestAdapter(() -> {
            db().setNewsTickerItems(assertSuccess(getResource().getNewsTickerItems().execute()));
        }, () -> {
            return db().getNewsTickerItems();
        }, true), callback);
    }

    public interface Resource {

        @GET("/newsticker")
        Call<List<NewsTickerItem>> getNewsTickerItems();
    }

}
