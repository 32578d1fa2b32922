package ch.srf.android.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ch.srf.android.Srf;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;

import ch.srg.dataProvider.integrationlayer.SRGConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import standin.server.StandInServer;

/**
 * The environment (prod/stage/test) and the hosts it selects: defaults from the build
 * configuration (the app's fields first, the library's where the app has none), the developer
 * setting stored in the preference store.
 */
@RunWith(RobolectricTestRunner.class)
public class EnvironmentTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Test
    public void hostsFollowTheSelectedEnvironment() throws Exception {
        Host.idle();
        Context app = RuntimeEnvironment.getApplication();

        // the app's own build fields win, the library's fill in
        assertEquals(ch.srf.android.newsapp.BuildConfig.VERSION_NAME, Srf.Configuration.getVersionName());
        assertEquals(ch.srf.android.BuildConfig.ENVIRONMENT, Srf.Configuration.getDefaultEnvironment());
        assertEquals(Environment.Prod, Environment.get());

        ch.srf.android.core.util.Host cms = Srf.Configuration.getCmsHost();
        assertEquals(ch.srf.android.BuildConfig.HOST_CMS_PROD, cms.valueOf(Environment.Prod));
        assertEquals(ch.srf.android.BuildConfig.HOST_CMS_STAGE, cms.valueOf(Environment.Stage));
        assertEquals(ch.srf.android.BuildConfig.HOST_CMS_TEST, cms.valueOf(Environment.Test));
        assertEquals(ch.srf.android.BuildConfig.HOST_CMS_PROD, cms.valueOf(Environment.Other));
        assertEquals("https://www.broadcaster.example/programm/tv/app", BeanConfig.tvpReducerBean.get(app).getTvpUrl());

        // the developer setting: stored, and the hosts follow
        Srf.Configuration.setEnvironment("Stage");
        assertTrue(Environment.is(Environment.Stage));
        assertEquals("Stage", Srf.Configuration.getEnvironment());
        assertEquals("https://www-stage.broadcaster.example/programm/tv/app", BeanConfig.tvpReducerBean.get(app).getTvpUrl());
        assertEquals(SRGConfig.IlHost.STAGE, Srf.Configuration.getSrgConfig().getIlHost());
        Srf.Configuration.setEnvironment("Test");
        assertEquals("https://www-test.broadcaster.example/programm/tv/app", BeanConfig.tvpReducerBean.get(app).getTvpUrl());
        assertEquals(SRGConfig.IlHost.TEST, Srf.Configuration.getSrgConfig().getIlHost());
        // a name it doesn't know is "Other", on the production hosts
        Srf.Configuration.setEnvironment("Dev");
        assertEquals(Environment.Other, Environment.get());
        assertEquals("https://www.broadcaster.example/programm/tv/app", BeanConfig.tvpReducerBean.get(app).getTvpUrl());
        assertEquals(SRGConfig.IlHost.PROD, Srf.Configuration.getSrgConfig().getIlHost());
        Srf.Configuration.setEnvironment("Prod");
        assertTrue(Environment.get().isProduction());
    }
}
