package ch.srf.android.newsapp.reducer;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Decodes with Gson, then passes the decoded Map or List through the overridable convertResponse
 * hooks.
 */
public class SimpleConverterFactory extends Converter.Factory {

    private GsonConverterFactory internal = GsonConverterFactory.create();

    /**
     * Sub classes might override this method to intercept a list of string results.
     *
     * @param result result object list
     */
    protected Object convertResponse(final List<String> result) {
        return result;
    }

    /**
     * Sub classes might override this method to intercept a map of string results.
     *
     * @param result result object map
     */
    protected Object convertResponse(final Map<String, String> result) {
        return result;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        return new EntityConverter(internal.responseBodyConverter(type, annotations, retrofit));
    }

    class EntityConverter implements Converter<ResponseBody, Object> {

        private Converter<ResponseBody, ?> internal;

        EntityConverter(final Converter<ResponseBody, ?> internal) {
            this.internal = internal;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object convert(ResponseBody value) throws IOException {
            Object result = internal.convert(value);
            // JSON objects go to the map hook. Every other result is cast to a List, so the target
            // type must decode to a Map or a List. These generic casts do not check element types
            // at runtime.
            if (result instanceof Map) {
                return convertResponse((Map<String, String>) result);
            }
            return convertResponse((List<String>) result);
        }
    }
}
