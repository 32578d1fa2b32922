/*
 * Runtime guards: one throws when called on the main thread, and the other turns an unsuccessful
 * Retrofit response into an IOException carrying the HTTP status code, or -1 without a raw
 * response.
 */
package ch.srf.android.core.util;

import android.os.Looper;

import java.io.IOException;

import retrofit2.Response;

public class Assertion {
	public static void assertNotInMainThread() {
		Thread current = Thread.currentThread();
		Thread main = Looper.getMainLooper().getThread();
		
		if (current == main) {
			throw new RuntimeException("assertion failed: not in main thread");
		}
	}
	
	public static void assertResponseOk(Response response) throws IOException {
		if (response.isSuccessful() == false) {
			throw new IOException("call status code: "+(response.raw() != null ? response.raw().code(): -1));
		}
	}
}
