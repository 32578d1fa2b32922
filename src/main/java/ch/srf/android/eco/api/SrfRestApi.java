/*
 * Builds a Retrofit client for the given service interface and keeps the generated implementation.
 * The base URL is the CMS host chosen for the current Environment. Requests use a 10 s connect and
 * 20 s read timeout, and Gson parses dates in the pattern "yyyy-MM-dd'T'HH:mm:ss Z".
 */
package ch.srf.android.eco.api;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SrfRestApi<T> {
	private T resource;
	
	public SrfRestApi(Class<T> serviceClass) {
		// A null service class skips the build entirely, so getResource then returns null.
		if (serviceClass != null) {
			OkHttpClient client = new OkHttpClient.Builder()
					.connectTimeout(10, TimeUnit.SECONDS)
					.readTimeout(20, TimeUnit.SECONDS)
					.build();
			
			Retrofit retrofit = new Retrofit.Builder()
					.baseUrl("https://" + Srf.Configuration.getCmsHost().valueOf(Environment.get()))
					.client(client)
					.addConverterFactory(GsonConverterFactory.create(createGson()))
					.build();
			
			resource = retrofit.create(serviceClass);
		}
	}
	
	private Gson createGson() {
		return (new GsonBuilder()).setDateFormat("yyyy-MM-dd'T'HH:mm:ss Z").create();
	}
	
	public T getResource() {
		return resource;
	}
}
