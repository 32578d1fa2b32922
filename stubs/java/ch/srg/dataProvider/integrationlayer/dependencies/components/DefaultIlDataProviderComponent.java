/*
 * Stand-in for the media data client of the SRG player library (ch.srg.dataProvider), which no
 * registry serves: its services, built on Retrofit and OkHttp. Written from its callers in this
 * project.
 */
package ch.srg.dataProvider.integrationlayer.dependencies.components;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import ch.srg.dataProvider.integrationlayer.SRGConfig;
import ch.srg.dataProvider.integrationlayer.SRGUrlFactory;
import ch.srg.dataProvider.integrationlayer.requests.IlMediaCompositionService;
import ch.srg.dataProvider.integrationlayer.requests.TokenService;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One HTTP client shared by the services, which are created on first use.
 */
class DefaultIlDataProviderComponent implements IlDataProviderComponent {

    @NonNull
    private final Application application;
    @NonNull
    private final SRGUrlFactory urlFactory;
    @NonNull
    private final OkHttpClient client;
    private TokenService tokenService;
    private IlMediaCompositionService ilMediaCompositionService;

    DefaultIlDataProviderComponent(@NonNull Application application, @NonNull SRGConfig config) {
        this.application = application;
        this.urlFactory = new SRGUrlFactory(config);
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
    }

    private <T> T create(String baseUrl, Class<T> service) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(service);
    }

    @Override
    public synchronized TokenService getTokenService() {
        if (tokenService == null) {
            tokenService = create(urlFactory.getTokenUrl(), TokenService.class);
        }
        return tokenService;
    }

    @Override
    public SRGUrlFactory getUrlFactory() {
        return urlFactory;
    }

    @Override
    public Context getContext() {
        return application;
    }

    @Override
    public Application getApplication() {
        return application;
    }

    @Override
    public synchronized IlMediaCompositionService getIlByUrnService() {
        if (ilMediaCompositionService == null) {
            ilMediaCompositionService = create(urlFactory.getIlUrl(), IlMediaCompositionService.class);
        }
        return ilMediaCompositionService;
    }
}
