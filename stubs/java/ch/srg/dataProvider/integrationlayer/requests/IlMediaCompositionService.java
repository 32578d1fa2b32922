/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: the media composition request. Written from its callers in this project.
 */
package ch.srg.dataProvider.integrationlayer.requests;

import ch.srg.dataProvider.integrationlayer.retromodel.MediaComposition;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * Retrofit service on {@link ch.srg.dataProvider.integrationlayer.SRGUrlFactory#getIlUrl()}.
 */
public interface IlMediaCompositionService {

    /**
     * The composition holding the media of the URN (a chapter, or a segment of one).
     */
    @GET("mediaComposition/{urn}")
    Call<MediaComposition> getMediaCompositionByUrn(@Path("urn") String urn);
}
