/*
 * Page view for a TV show detail screen. It keeps the JSON-derived labels of its base, overrides
 * the content type, and keeps the show so the content description factory can read its channel.
 */
package ch.srf.android.newsapp.analytics;

import androidx.annotation.NonNull;

import ch.srf.android.newsapp.entity.TvShow;

import com.google.gson.JsonObject;

public class TvpDetailViewEvent extends AbstractTvpEvent {
    /**
     * Declared non-null at construction and read by the content description factory through
     * getTvShow.
     */
    private TvShow tvShow;

    public TvpDetailViewEvent(JsonObject model, @NonNull TvShow tvShow) {
        super(model);
        setIsPageView(true);

        this.tvShow = tvShow;
    }

    @Override
    protected void onPrepare(ch.srf.android.analytics.AnalyticsContext analyticsContext) {
        super.onPrepare(analyticsContext);
        setLabel("contentType", "Sendungsdetailseite");
    }

    public TvShow getTvShow() {
        return tvShow;
    }
}
