/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: media compositions from the integration layer. Written from its callers in this
 * project.
 */
package ch.srg.dataProvider.integrationlayer.data.source.remote;

import androidx.annotation.NonNull;

import ch.srg.dataProvider.integrationlayer.requests.IlMediaCompositionService;
import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;

import javax.inject.Inject;

import retrofit2.Call;

/**
 * Remote source of media compositions.
 */
public class IlMediaCompositionRemoteDataSource {

    @NonNull
    private final IlMediaCompositionService service;

    @Inject
    public IlMediaCompositionRemoteDataSource(@NonNull IlMediaCompositionService service) {
        this.service = service;
    }

    /**
     * The request for the composition of a URN, not yet executed.
     */
    @NonNull
    public Call<MediaComposition> mediaCompositionRequest(@NonNull String urn) {
        return service.getMediaCompositionByUrn(urn);
    }
}
