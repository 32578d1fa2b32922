package ch.srf.android.eco.entity.parser;

import androidx.annotation.NonNull;

import ch.srf.android.core.gson.PostProcessingTypeAdapterFactory;
import ch.srf.android.eco.entity.ExternalApp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Reads the external apps list: a JSON array of app entries. Blocks the calling thread, since each
 * entry also downloads its icon while it is post-processed.
 */
public class ExternalAppParser {

	private final OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.readTimeout(20, TimeUnit.SECONDS)
			.build();

	private final Gson gson = new GsonBuilder()
			.excludeFieldsWithoutExposeAnnotation()
			.registerTypeAdapterFactory(new PostProcessingTypeAdapterFactory())
			.create();

	/**
	 * A failed request, an error status or a body that is no app list all end in an IOException.
	 */
	@NonNull
	public List<ExternalApp> parseExternalApps(@NonNull String url) throws IOException {
		Request request = new Request.Builder().url(url).get().build();
		try (Response response = client.newCall(request).execute()) {
			ResponseBody body = response.body();
			if (!response.isSuccessful() || body == null) {
				throw new IOException("response status " + response.code() + " for " + url);
			}
			ExternalApp[] apps;
			try {
				apps = gson.fromJson(body.string(), ExternalApp[].class);
			} catch (JsonParseException e) {
				throw new IOException("no app list at " + url, e);
			}
			return apps != null ? new ArrayList<>(Arrays.asList(apps)) : new ArrayList<>();
		}
	}
}
