package ch.srg.srgmediaplayer.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;
import ch.srg.srgmediaplayer.fragment.utils.SRGLetterboxMediaFetcher;

/**
 * Gives the media of a URN from the local store when it holds the composition, from the
 * integration layer otherwise.
 */
public class OfflineFirstDataProvider {

    /**
     * Compositions kept on the device.
     */
    public interface LocalDataSource {
        @Nullable
        MediaComposition getMediaComposition(@NonNull String urn);
    }

    @NonNull
    private final SRGLetterboxMediaFetcher mediaFetcher;
    @Nullable
    private final LocalDataSource localDataSource;

    /**
     * @param localDataSource the local store, or null when the app keeps none.
     */
    public OfflineFirstDataProvider(@NonNull SRGLetterboxMediaFetcher mediaFetcher, @Nullable LocalDataSource localDataSource) {
        this.mediaFetcher = mediaFetcher;
        this.localDataSource = localDataSource;
    }

    /**
     * Loads the composition and the stream to play; results arrive on the main thread.
     */
    public void fetch(@NonNull String urn, @NonNull SRGLetterboxMediaFetcher.Listener listener) {
        MediaComposition local = localDataSource != null ? localDataSource.getMediaComposition(urn) : null;
        if (local != null) {
            listener.onMediaCompositionLoaded(urn, local);
            mediaFetcher.resolve(urn, local, listener);
        } else {
            mediaFetcher.fetch(urn, listener);
        }
    }
}
