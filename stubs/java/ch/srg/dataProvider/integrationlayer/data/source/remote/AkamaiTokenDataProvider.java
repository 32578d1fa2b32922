/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: tokenizes protected stream URLs. Written from its callers in this project.
 */
package ch.srg.dataProvider.integrationlayer.data.source.remote;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srg.dataProvider.integrationlayer.requests.TokenService;

import javax.inject.Inject;

import retrofit2.Call;

/**
 * Asks the token service for a token covering a stream's directory and appends it to the URL.
 */
public class AkamaiTokenDataProvider {

    @NonNull
    private final TokenService tokenService;

    @Inject
    public AkamaiTokenDataProvider(@NonNull TokenService tokenService) {
        this.tokenService = tokenService;
    }

    /**
     * The token request for a stream URL, not yet executed. Its ACL is the URL's directory with a
     * wildcard: "https://host/hls/1234/master.m3u8" gives "/hls/1234/*".
     */
    @NonNull
    public Call<TokenService.TokenResponse> tokenRequest(@NonNull String streamUrl) {
        String path = Uri.parse(streamUrl).getPath();
        String directory = path == null ? "/" : path.substring(0, path.lastIndexOf('/') + 1);
        return tokenService.getToken(directory + "*");
    }

    /**
     * The stream URL with the token's parameters appended, or the URL itself when the answer has
     * none.
     */
    @NonNull
    public static String tokenizeUrl(@NonNull String streamUrl, @Nullable TokenService.TokenResponse response) {
        if (response == null || response.token == null || response.token.authparams == null) {
            return streamUrl;
        }
        return streamUrl + (streamUrl.contains("?") ? "&" : "?") + response.token.authparams;
    }
}
