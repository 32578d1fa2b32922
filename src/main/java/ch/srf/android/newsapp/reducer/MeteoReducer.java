/*
 * Loads a weather forecast for a location and keeps it in OrmDatabase as WeatherInfo rows. Each
 * getForecast overload fills in defaults (now, five entries, a fixed default location) and ends in
 * the full variant. Its update step first asks the web service for the nearest known location id,
 * then downloads that forecast, converts it with EntityConverter and replaces all stored weather
 * info. Its read step returns stored entries starting at a date.
 */
package ch.srf.android.newsapp.reducer;

import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.newsapp.converter.EntityConverter;
import ch.srf.android.newsapp.entity.WeatherInfo;
import ch.srf.android.newsapp.helper.JsonHelper;
import ch.srf.android.newsapp.persistence.OrmDatabase;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public class MeteoReducer extends AbstractReducer<MeteoReducer.Resource, OrmDatabase> {

    /**
     * Fallback location used when no position is given; its id has the "lat,lng" form that the
     * String constructor parses.
     */
    private static final MeteoGeoLocation DEFAULT_METEO_GEO_LOCATION = new MeteoGeoLocation("46.9471,7.4441");

    private EntityConverter entityConverter;

    public MeteoReducer() {
        super(Resource.class);
    }

    public EntityConverter getEntityConverter() {
        return entityConverter;
    }

    public void setEntityConverter(EntityConverter entityConverter) {
        this.entityConverter = entityConverter;
    }

    public void getForecast(Callback<Collection<WeatherInfo>> callback, boolean forcedUpdate) {
        getForecast(new Date(), 5, callback, forcedUpdate);
    }

    public void getForecast(Date from, int limit, Callback<Collection<WeatherInfo>> callback, boolean forcedUpdate) {
        getForecast(from, DEFAULT_METEO_GEO_LOCATION, limit, callback, forcedUpdate);
    }

    public void getForecast(Location location, Callback<Collection<WeatherInfo>> callback, boolean forcedUpdate) {
        getForecast(new MeteoGeoLocation(location), callback, forcedUpdate);
    }

    public void getForecast(MeteoGeoLocation geolocation, Callback<Collection<WeatherInfo>> callback, boolean forcedUpdate) {
        getForecast(new Date(), geolocation, 5, callback, forcedUpdate);
    }

    public void getForecast(@NonNull Date from, @NonNull MeteoGeoLocation geolocation, int limit, @Nullable Callback<Collection<WeatherInfo>> callback, boolean forcedUpdate) {
        call(new RequestAdapter(() -> {
            Collection<WeatherInfo> weatherInfos = requestForecast(geolocation);

            // All stored weather info is deleted before the new set is inserted, so rows from an
            // earlier location or run never mix with the fresh forecast.
            db().deleteWeatherInfo();
            db().updateWeatherInfos(weatherInfos);
        }, () -> {
            // Returns at most limit stored entries, selected by db().getWeatherInfo from the date
            // from.
            return db().getWeatherInfo(from, limit);
        }, forcedUpdate), callback);
    }

    /**
     * synchronized on the reducer, so concurrent refreshes run their two service calls one after
     * another instead of interleaving them.
     */
    private synchronized Collection<WeatherInfo> requestForecast(MeteoGeoLocation geolocation) throws IOException {
        MeteoGeoLocation nearbyGeolocation = requestNearByLocation(geolocation);
        // The checked response body is cast to a Map, the JSON object of the forecast, and wrapped
        // in JsonHelper for the converter.
        Map data = (Map) assertSuccess(getResource().getForecast(nearbyGeolocation.getId()).execute());
        JsonHelper json = new JsonHelper(data);
        return getEntityConverter().toWeatherInfos(json);
    }

    private synchronized MeteoGeoLocation requestNearByLocation(MeteoGeoLocation geolocation) throws IOException {
        // The service answers with a JSON list of locations near the given coordinates; only the
        // first element is used.
        List data = (List) assertSuccess(getResource().getLocation(geolocation.getLat(), geolocation.getLng()).execute());

        Iterator<Map> iterator = data.iterator();
        JsonHelper json = iterator.hasNext() ? new JsonHelper(iterator.next()) : null;

        // An empty list keeps the caller's location, so the forecast is then requested with its
        // own id, such as the rounded "lat,lng" built from a Location.
        return json != null ? new MeteoGeoLocation(json.getString("id")) : geolocation;
    }

    public interface Resource {

        String BASE = "https://ws.newsapp.example";

        @GET("meteo/forecast/{id}")
        Call<Object> getForecast(@Path("id") String id);

        @GET("meteo/geolocations/near/{lat}/{lng}")
        Call<Object> getLocation(@Path("lat") Double lat, @Path("lng") Double lng);
    }

    /**
     * A Request with no update step, a null local value and no forced update.
     */
    static class LocationRequestAdapter implements Request {

        @Override
        public Object getLocal() {
            return null;
        }

        @Override
        public void updateLocal() {
        }

        @Override
        public boolean isForcedUpdate() {
            return false;
        }
    }

    public static class MeteoGeoLocation {

        /**
         * Locale.US fixes '.' as the decimal separator, so a device locale that uses a comma
         * cannot produce "47,1235" and break the comma split in the String constructor.
         */
        private DecimalFormat fourDigitsAfterDecimalPointFormat = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.US));

        private String id;
        private double lat;
        private double lng;

        /**
         * Parses an id of the form "lat,lng": "12.5,3.25" gives lat 12.5 and lng 3.25. An id
         * without a comma throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
         * NumberFormatException.
         */
        public MeteoGeoLocation(String id) {
            String[] split = id.split(",");
            this.id = id;
            lat = Double.parseDouble(split[0]);
            lng = Double.parseDouble(split[1]);
        }

        public MeteoGeoLocation(Location location) {
            // The id is rounded to at most four decimals with trailing zeros dropped, so 47.123456
            // and 8.5 give "47.1235,8.5". lat and lng keep full precision for the near-location
            // request.
            this.id = fourDigitsAfterDecimalPoint(location.getLatitude()) + "," + fourDigitsAfterDecimalPoint(location.getLongitude());
            this.lat = location.getLatitude();
            this.lng = location.getLongitude();
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public String getId() {
            return id;
        }

        private String fourDigitsAfterDecimalPoint(Double d) {
            return fourDigitsAfterDecimalPointFormat.format(d);
        }
    }
}
