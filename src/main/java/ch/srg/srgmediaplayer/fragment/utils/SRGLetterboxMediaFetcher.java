/*
 * Resolves a URN into a playable stream URL in up to two network steps. Each step is a blocking
 * Retrofit call on one daemon worker thread, and its outcome is posted back to the main looper.
 * fetch loads the media composition, and onCompositionResponse rejects failed or chapterless
 * answers and delivers the composition. The private resolve then picks the chapter, block reason
 * and resource, and requests a token first when the stream is token-protected. The performance
 * reporter hears start, success and error of both steps, the composition ones only when the
 * composition came through fetch.
 */
package ch.srg.srgmediaplayer.fragment.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.data.source.remote.AkamaiTokenDataProvider;
import ch.srg.dataProvider.integrationlayer.data.source.remote.IlMediaCompositionRemoteDataSource;
import ch.srg.dataProvider.integrationlayer.requests.TokenService;
import ch.srg.dataProvider.integrationlayer.retromodel.Chapter;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.dataProvider.integrationlayer.retromodel.Resource;
import ch.srg.dataProvider.integrationlayer.retromodel.Segment;
import ch.srg.mediaplayer.SRGMediaPlayerException;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Turns a URN into something to play: loads its media composition, checks that it is not blocked,
 * picks a stream and tokenizes its URL when the stream asks for it. Requests run on a worker thread;
 * the listener and the performance reporter are called on the main thread.
 */
public class SRGLetterboxMediaFetcher {

    private static final String TAG = "LetterboxFetcher";
    private static final String VARNISH_HEADER = "X-Varnish";

    /**
     * Choices applied to every fetch.
     */
    public static class Configuration {
        @NonNull
        private final String preferredQuality;

        public Configuration() {
            // Without an argument, HD is the preferred quality.
            this(Resource.QUALITY_HD);
        }

        /**
         * @param preferredQuality the stream quality ("SD", "HD") taken when a chapter offers it.
         */
        public Configuration(@NonNull String preferredQuality) {
            this.preferredQuality = preferredQuality;
        }

        @NonNull
        public String getPreferredQuality() {
            return preferredQuality;
        }
    }

    /**
     * Results of a fetch, on the main thread: the composition first, then either the stream to
     * play or a failure. A blocked media fails with a {@link BlockedException} after its
     * composition was delivered.
     */
    public interface Listener {
        void onMediaCompositionLoaded(@NonNull String urn, @NonNull MediaComposition mediaComposition);

        void onPlayableResourceResolved(@NonNull String urn, @NonNull Resource resource, @NonNull String url);

        void onFailure(@NonNull String urn, @NonNull SRGMediaPlayerException exception);
    }

    /**
     * The media data blocks the media, for the given reason.
     */
    public static class BlockedException extends SRGMediaPlayerException {
        @NonNull
        public final String blockReason;

        public BlockedException(@NonNull String blockReason) {
            super("Blocked: " + blockReason);
            this.blockReason = blockReason;
        }
    }

    @NonNull
    private final IlMediaCompositionRemoteDataSource ilRemoteDataSource;
    @NonNull
    private final AkamaiTokenDataProvider tokenDataProvider;
    @NonNull
    private final Configuration configuration;
    @NonNull
    private final PerformanceReporter performanceReporter;
    /**
     * One thread serves all requests, so a token request queues behind any composition request
     * still running, and calls finish in submission order. The daemon flag keeps the thread from
     * holding the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "LetterboxFetcher");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Every result of a worker-thread call is posted here, which puts the listener and reporter
     * callbacks of those calls on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SRGLetterboxMediaFetcher(@NonNull IlMediaCompositionRemoteDataSource ilRemoteDataSource,
                                    @NonNull AkamaiTokenDataProvider tokenDataProvider,
                                    @NonNull Configuration configuration,
                                    @NonNull PerformanceReporter performanceReporter) {
        this.ilRemoteDataSource = ilRemoteDataSource;
        this.tokenDataProvider = tokenDataProvider;
        this.configuration = configuration;
        this.performanceReporter = performanceReporter;
    }

    /**
     * Loads the composition of the URN from the integration layer, then resolves its stream.
     */
    public void fetch(@NonNull String urn, @NonNull Listener listener) {
        // Start is reported on the caller's thread, before the request is even queued.
        performanceReporter.onIlStart(urn);
        final Call<MediaComposition> call = ilRemoteDataSource.mediaCompositionRequest(urn);
        // The request URL is read up front so every later report and error message can name it.
        final String url = call.request().url().toString();
        executor.execute(() -> {
            try {
                // Blocking call on the worker thread; a non-2xx status still arrives as a
                // response, and only transport failures throw.
                Response<MediaComposition> response = call.execute();
                mainHandler.post(() -> onCompositionResponse(urn, url, response, listener));
            } catch (IOException e) {
                Log.w(TAG, "media composition " + urn, e);
                mainHandler.post(() -> {
                    // A transport failure has no HTTP status and no varnish header, hence the
                    // nulls.
                    performanceReporter.onIlError(urn, url, null, e.getMessage(), null, null);
                    listener.onFailure(urn, new SRGMediaPlayerException("Cannot load " + url, e));
                });
            }
        });
    }

    private void onCompositionResponse(String urn, String url, Response<MediaComposition> response, Listener listener) {
        MediaComposition mediaComposition = response.body();
        String varnish = response.headers().get(VARNISH_HEADER);
        // Three cases count as failure: a non-2xx status, an empty body, or a composition without
        // a main chapter, which resolve needs as its fallback. Example: a 404 gives the message
        // "HTTP 404 for " followed by the URL.
        if (!response.isSuccessful() || mediaComposition == null || mediaComposition.findMainChapter() == null) {
            String message = "HTTP " + response.code() + " for " + url;
            performanceReporter.onIlError(urn, url, response.code(), message, null, varnish);
            listener.onFailure(urn, new SRGMediaPlayerException(message));
            return;
        }
        // The composition is delivered before resolving, so the listener gets it even when the
        // media then turns out blocked or has no stream.
        listener.onMediaCompositionLoaded(urn, mediaComposition);
        resolve(urn, mediaComposition, new IlReport(url, response.code(), varnish), listener);
    }

    /**
     * Resolves the stream of a composition that is already at hand.
     */
    public void resolve(@NonNull String urn, @NonNull MediaComposition mediaComposition, @NonNull Listener listener) {
        // With no IlReport, the composition performance callbacks are skipped, while the token
        // callbacks still run. The blocked, no-resource and unprotected outcomes reach the
        // listener synchronously on the caller's thread; only the token outcome is posted to the
        // main thread.
        resolve(urn, mediaComposition, null, listener);
    }

    /**
     * How the composition was loaded, for the performance report; null when it did not come from
     * the integration layer.
     */
    private static final class IlReport {
        final String url;
        final Integer httpStatusCode;
        final String varnish;

        IlReport(String url, Integer httpStatusCode, String varnish) {
            this.url = url;
            this.httpStatusCode = httpStatusCode;
            this.varnish = varnish;
        }
    }

    private void resolve(String urn, MediaComposition mediaComposition, @Nullable IlReport ilReport, Listener listener) {
        // When no chapter matches the URN, the main chapter is used instead.
        Chapter chapter = mediaComposition.findChapter(urn);
        if (chapter == null) {
            chapter = mediaComposition.findMainChapter();
        }
        Segment segment = chapter.findSegment(urn);
        // A segment's own block reason takes precedence. When the URN names no segment, or the
        // segment has no reason, the chapter's reason applies. Example: a segment without a reason
        // inside a blocked chapter yields the chapter's reason.
        String blockReason = segment != null && segment.getBlockReason() != null ? segment.getBlockReason() : chapter.getBlockReason();
        // Read once here because the blocked, not-found and success reports all pass it along.
        Boolean playableAbroad = chapter.getPlayableAbroad();
        if (blockReason != null) {
            if (ilReport != null) {
                performanceReporter.onIlBlocked(urn, ilReport.url, blockReason, playableAbroad, ilReport.varnish, ilReport.httpStatusCode);
            }
            listener.onFailure(urn, new BlockedException(blockReason));
            return;
        }
        Resource resource = pickResource(chapter);
        if (resource == null) {
            if (ilReport != null) {
                performanceReporter.onIlResourceNotFound(urn, ilReport.url, playableAbroad, ilReport.httpStatusCode);
            }
            listener.onFailure(urn, new SRGMediaPlayerException("No playable resource for " + urn));
            return;
        }
        if (ilReport != null) {
            // Success of the composition step is reported once a resource is found, before any
            // token request.
            performanceReporter.onIlSuccess(urn, ilReport.url, playableAbroad, ilReport.httpStatusCode, ilReport.varnish);
        }
        // Streams that need no token are handed over with their URL unchanged.
        if (!resource.isTokenProtected()) {
            listener.onPlayableResourceResolved(urn, resource, resource.getUrl());
            return;
        }
        performanceReporter.onTokenStart(urn);
        final Call<TokenService.TokenResponse> call = tokenDataProvider.tokenRequest(resource.getUrl());
        final String tokenUrl = call.request().url().toString();
        executor.execute(() -> {
            try {
                Response<TokenService.TokenResponse> response = call.execute();
                mainHandler.post(() -> {
                    // Success needs a 2xx status and a body; the stream URL is then rebuilt with
                    // the token. Any other status fails with a message such as "HTTP 403 for "
                    // plus the token URL.
                    if (response.isSuccessful() && response.body() != null) {
                        performanceReporter.onTokenSuccess(urn, tokenUrl, response.code());
                        listener.onPlayableResourceResolved(urn, resource, AkamaiTokenDataProvider.tokenizeUrl(resource.getUrl(), response.body()));
                    } else {
                        String message = "HTTP " + response.code() + " for " + tokenUrl;
                        performanceReporter.onTokenError(urn, tokenUrl, message, response.code());
                        listener.onFailure(urn, new SRGMediaPlayerException(message));
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "token " + urn, e);
                mainHandler.post(() -> {
                    performanceReporter.onTokenError(urn, tokenUrl, e.getMessage(), null);
                    listener.onFailure(urn, new SRGMediaPlayerException("Cannot load " + tokenUrl, e));
                });
            }
        });
    }

    /**
     * The first HLS stream of the preferred quality, else the first HLS stream, else null.
     */
    @Nullable
    private Resource pickResource(@NonNull Chapter chapter) {
        // Example with preferred quality HD and resources [DASH HD, HLS SD, HLS HD]: DASH is
        // skipped, HLS SD is kept as fallback, and HLS HD matches and is returned. With preference
        // SD, the loop returns HLS SD at once. An empty list, or one without an HLS entry that has
        // a URL, gives null.
        Resource found = null;
        for (Resource resource : chapter.getResourceList()) {
            // Entries without a URL or not in HLS are never chosen, not even as fallback.
            if (resource.getUrl() == null || !Resource.PROTOCOL_HLS.equals(resource.getProtocol())) {
                continue;
            }
            // A resource with a null quality never matches here, since the preference is non-null;
            // it can still become the fallback.
            if (TextUtils.equals(resource.getQuality(), configuration.getPreferredQuality())) {
                return resource;
            }
            if (found == null) {
                found = resource;
            }
        }
        return found;
    }
}
