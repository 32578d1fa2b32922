/*
 * Supplies the letterbox player's objects to a Dagger graph through provider methods. The media
 * fetcher combines the configuration passed to the constructor with a token provider, a
 * performance reporter and a remote media composition source taken from the graph. The reporter in
 * turn wraps a Retrofit service aimed at the performance URL. A Context and the URL factory must
 * come from elsewhere in the graph. None of the methods carries a scope, so Dagger calls each one
 * again for every injection that needs its type.
 */
package ch.srg.srgmediaplayer.fragment.dependencies.modules;

import android.content.Context;

import ch.srg.dataProvider.integrationlayer.SRGUrlFactory;
import ch.srg.dataProvider.integrationlayer.data.source.remote.AkamaiTokenDataProvider;
import ch.srg.dataProvider.integrationlayer.data.source.remote.IlMediaCompositionRemoteDataSource;
import ch.srg.srgmediaplayer.fragment.OfflineFirstDataProvider;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.utils.IlServiceMetaDataProvider;
import ch.srg.srgmediaplayer.fragment.utils.LetterBoxUrlDecorator;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;
import ch.srg.srgmediaplayer.service.LetterboxUserInteractionManager;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReportService;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;

import dagger.Module;
import dagger.Provides;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
public class LetterBoxModule {

    /**
     * Kept for the module's lifetime and handed to every media fetcher this module builds, so all
     * fetchers from one module share the same configuration.
     */
    private SRGLetterboxMediaFetcher.Configuration mediaFetcherConfiguration;

    public LetterBoxModule(SRGLetterboxMediaFetcher.Configuration mediaFetcherConfiguration) {
        this.mediaFetcherConfiguration = mediaFetcherConfiguration;
    }

    @Provides
    LetterBoxUrlDecorator provideUrlDecorator(Context context) {
        return new LetterBoxUrlDecorator(context);
    }

    @Provides
    OfflineFirstDataProvider provideOfflineFirstDataProvider(SRGLetterboxMediaFetcher mediaFetcher) {
        return new OfflineFirstDataProvider(mediaFetcher, null);
    }

    @Provides
    IlServiceMetaDataProvider provideIlServiceMetaDataProvider(Context context, LetterBoxUrlDecorator urlDecorator) {
        return new IlServiceMetaDataProvider(context, urlDecorator);
    }

    @Provides
    SRGLetterboxMediaFetcher provideSRGLetterboxMediaFetcher(AkamaiTokenDataProvider tokenDataProvider,
                                                             PerformanceReporter performanceReporter,
                                                             IlMediaCompositionRemoteDataSource ilRemoteDataSource) {
        // The constructor takes the remote source first and the reporter last, which differs from
        // the order of this method's parameters.
        return new SRGLetterboxMediaFetcher(ilRemoteDataSource,
                tokenDataProvider,
                mediaFetcherConfiguration,
                performanceReporter);
    }


    @Provides
    PerformanceReportService providePerformanceService(SRGUrlFactory serviceUrls) {
        // A new Retrofit client is built on every call. Retrofit rejects a base URL whose path
        // does not end in a slash, and the Gson converter maps request and response bodies to and
        // from JSON.
        return new Retrofit.Builder()
                .baseUrl(serviceUrls.getPerformanceUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(PerformanceReportService.class);
    }

    @Provides
    PerformanceReporter providePerformanceReporter(PerformanceReportService performanceReportService, Context context) {
        return new PerformanceReporter(context, performanceReportService);
    }

    @Provides
    SRGLetterboxControllerRepository provideSRGLetterboxControllerRepository() {
        return new SRGLetterboxControllerRepository();
    }

    @Provides
    LetterboxUserInteractionManager provideLetterboxUserInteractionManager(Context context) {
        return new LetterboxUserInteractionManager(context);
    }
}
