package ch.srg.srgmediaplayer.fragment.utils;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

import ch.srg.dataProvider.integrationlayer.SRGConfig;
import ch.srg.dataProvider.integrationlayer.dependencies.components.IlDataProviderComponent;
import ch.srg.srgmediaplayer.fragment.OfflineFirstDataProvider;
import ch.srg.srgmediaplayer.fragment.SRGLetterbox;
import ch.srg.srgmediaplayer.fragment.SRGLetterboxControllerRepository;
import ch.srg.srgmediaplayer.fragment.dependencies.components.DaggerLetterboxComponent;
import ch.srg.srgmediaplayer.fragment.dependencies.components.LetterboxComponent;
import ch.srg.srgmediaplayer.fragment.dependencies.modules.LetterBoxModule;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReporter;
import ch.srg.srgmediaplayer.srganalytics.local.NetworkConnectivityBroadCastReceiver;

import javax.inject.Inject;

/**
 * Holds the player's object graph for the application. {@link #initialize} builds it from the media
 * data config; everything else reaches it through {@link #getInstance()}.
 */
public class SRGLetterboxDependencies {

    private static SRGLetterboxDependencies instance;
    private static NetworkConnectivityBroadCastReceiver networkReceiver;

    @Inject
    OfflineFirstDataProvider offlineFirstDataProvider;
    @Inject
    IlServiceMetaDataProvider serviceDataProvider;
    @Inject
    SRGLetterboxControllerRepository srgLetterboxControllerRepository;
    @Inject
    PerformanceReporter performanceReporter;
    @Inject
    Context context;

    private LetterboxComponent letterboxComponent;
    private boolean debugMode;

    private SRGLetterboxDependencies() {
    }

    /**
     * Builds the graph for the application and the config's integration layer and makes it the
     * instance. Called again (another environment), it replaces the instance. Hosts other than
     * production count as debug mode.
     */
    @NonNull
    public static SRGLetterboxDependencies initialize(@NonNull Application application, @NonNull SRGConfig config) {
        SRGLetterboxDependencies dependencies = new SRGLetterboxDependencies();
        dependencies.debugMode = config.getIlHost() != SRGConfig.IlHost.PROD;
        dependencies.letterboxComponent = DaggerLetterboxComponent.builder()
                .letterBoxModule(new LetterBoxModule(new SRGLetterboxMediaFetcher.Configuration()))
                .ilDataProviderComponent(IlDataProviderComponent.create(application, config))
                .build();
        // The instance is set before injection: objects built on the way may ask for it.
        instance = dependencies;
        dependencies.letterboxComponent.inject(dependencies);
        SRGLetterboxControllerRepository.setDebugMode(dependencies.debugMode);
        return dependencies;
    }

    /**
     * @throws IllegalStateException before {@link #initialize}.
     */
    @NonNull
    public static SRGLetterboxDependencies getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SRGLetterboxDependencies.initialize was not called");
        }
        return instance;
    }

    /**
     * Registers, once, the receiver that resends stored performance reports when the network comes
     * back.
     */
    @SuppressWarnings("deprecation")
    public static synchronized void startListenNetworkConnectivityIfNecessary() {
        if (networkReceiver == null && instance != null) {
            networkReceiver = new NetworkConnectivityBroadCastReceiver();
            instance.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @NonNull
    public LetterboxComponent getLetterboxComponent() {
        return letterboxComponent;
    }

    @NonNull
    public SRGLetterboxControllerRepository getSrgLetterboxControllerRepository() {
        return srgLetterboxControllerRepository;
    }

    /**
     * Replaces the repository that players and facades take their controllers from.
     */
    public void setSrgLetterboxControllerRepository(@NonNull SRGLetterboxControllerRepository repository) {
        this.srgLetterboxControllerRepository = repository;
    }

    @NonNull
    public IlServiceMetaDataProvider getServiceDataProvider() {
        return serviceDataProvider;
    }

    @NonNull
    public LetterBoxUrlDecorator getUrlDecorator() {
        return letterboxComponent.getLetterBoxUrlDecorator();
    }

    @NonNull
    public PerformanceReporter getPerformanceReporter() {
        return performanceReporter;
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    /**
     * Gives a player fragment its dependencies.
     */
    public void setupLetterbox(@NonNull SRGLetterbox letterbox) {
        letterboxComponent.inject(letterbox);
    }
}
