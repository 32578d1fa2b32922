/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: the stream token request. Written from its callers in this project.
 */
package ch.srg.dataProvider.integrationlayer.requests;

import androidx.annotation.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Retrofit service on {@link ch.srg.dataProvider.integrationlayer.SRGUrlFactory#getTokenUrl()}.
 */
public interface TokenService {

    /**
     * A token opening the stream paths the ACL names (e.g. "/hls/1234/*").
     */
    @GET("token")
    Call<TokenResponse> getToken(@Query("acl") String acl);

    class TokenResponse {
        @Nullable
        public Token token;

        public static class Token {
            /** Query parameters to append to the stream URL. */
            @Nullable
            public String authparams;
        }
    }
}
