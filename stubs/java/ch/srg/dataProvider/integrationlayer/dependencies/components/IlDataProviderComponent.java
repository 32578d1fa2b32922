/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: what the client provides to the player's object graph. Written from its callers
 * in this project.
 */
package ch.srg.dataProvider.integrationlayer.dependencies.components;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import ch.srg.dataProvider.integrationlayer.SRGConfig;
import ch.srg.dataProvider.integrationlayer.SRGUrlFactory;
import ch.srg.dataProvider.integrationlayer.requests.IlMediaCompositionService;
import ch.srg.dataProvider.integrationlayer.requests.TokenService;

/**
 * The services of the media data client, for one application and config.
 */
public interface IlDataProviderComponent {

    TokenService getTokenService();

    SRGUrlFactory getUrlFactory();

    Context getContext();

    Application getApplication();

    IlMediaCompositionService getIlByUrnService();

    /**
     * The client for the application, talking to the hosts of the config.
     */
    @NonNull
    static IlDataProviderComponent create(@NonNull Application application, @NonNull SRGConfig config) {
        return new DefaultIlDataProviderComponent(application, config);
    }
}
