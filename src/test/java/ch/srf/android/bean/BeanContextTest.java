package ch.srf.android.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.persistence.OrmConfig;
import ch.srf.android.core.persistence.OrmLifeCycleDefault;
import ch.srf.android.newsapp.AppStart.Host;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.application.Application;
import ch.srf.android.newsapp.entity.Article;
import ch.srf.android.newsapp.entity.ArticleState;
import ch.srf.android.newsapp.entity.Bookmark;
import ch.srf.android.newsapp.entity.NewsTickerItem;
import ch.srf.android.newsapp.entity.Setting;
import ch.srf.android.newsapp.entity.WeatherInfo;
import ch.srf.android.newsapp.menu.MenuAdapter;
import ch.srf.android.newsapp.menu.TvpMenuItem;
import ch.srf.android.newsapp.persistence.OrmDatabase;
import ch.srf.android.newsapp.reducer.SettingsReducer;
import ch.srf.android.newsapp.reducer.TvpReducer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import standin.server.StandInServer;

/**
 * The app's bean context, loaded from res/xml/newsapp_beans.xml as the app loads it at its start,
 * hands out the declared beans by the rules of BeanContext.
 */
@RunWith(RobolectricTestRunner.class)
public class BeanContextTest {

    @BeforeClass
    public static void startServer() throws IOException {
        StandInServer.start();
    }

    @Before
    public void newProcess() throws Exception {
        Host.newProcess();
    }

    @Test
    public void appBeansComeFromTheXmlResourceAsDeclared() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        List<String> events = new ArrayList<>();
        EventBus bus = new EventBus(event -> events.add(event.getName())).attach();
        Host.idle();
        bus.detach();

        BeanContext beans = app.getBeanContext();
        assertNotNull("bean context loaded at the start", beans);
        assertTrue(events.contains("event.core.application.beanContextLoaded"));

        // a singleton with text, number, resource and reference properties, and the application context
        OrmConfig ormConfig = (OrmConfig) beans.getBean("ormConfig");
        assertSame(ormConfig, beans.getBean("ormConfig"));
        assertEquals("newsapp.db", ormConfig.getDatabaseName());
        assertEquals(86, ormConfig.getDatabaseVersion());
        assertEquals(R.raw.newsapp_ormlite_config, ormConfig.getConfigFileId());
        assertSame(beans.getBean("ormLifeCycle"), ormConfig.getLifeCycle());
        assertSame(app, ormConfig.getContext());
        // a list of class values
        assertEquals(Arrays.asList(Article.class, ArticleState.class, Bookmark.class, NewsTickerItem.class, Setting.class, WeatherInfo.class),
                new ArrayList<>(((OrmLifeCycleDefault) beans.getBean("ormLifeCycle")).getEntityClasses()));

        // made by a BeanDelegateFactory: the declared class with its properties, then the factory's additions
        OrmDatabase db = BeanConfig.ormDatabaseBean.get(app);
        SettingsReducer settings = BeanConfig.settingsReducerBean.get(app);
        assertSame(db, settings.getDb());
        assertSame(settings, BeanConfig.settingsReducerBean.get(beans));
        // made by a plain BeanFactory, no class declared
        assertNotNull(BeanConfig.appConfigReducerBean.get(app));
        assertSame(db, BeanConfig.appConfigReducerBean.get(app).getDb());

        // singleton="false": a new one on each lookup, still made by its factory with the properties
        TvpReducer tvp = BeanConfig.tvpReducerBean.get(app);
        assertTrue(tvp instanceof BeanConfig.CmsTvpReducer);
        assertNotSame(tvp, BeanConfig.tvpReducerBean.get(app));
        assertSame(db, tvp.getDb());
        assertSame(beans.getBean("entityConverter"), tvp.getEntityConverter());

        // inner beans of a list, with string resources as ids and text values
        List<?> items = ((MenuAdapter) beans.getBean("tvpMenu")).getItems();
        assertEquals(4, items.size());
        assertEquals(R.string.newsapp_tvp_menu_overview, ((TvpMenuItem) items.get(0)).getResourceId());
        assertNull(((TvpMenuItem) items.get(0)).getAction());
        assertEquals(R.string.newsapp_tvp_menu_channel_2, ((TvpMenuItem) items.get(2)).getResourceId());
        assertEquals("sender/srf-2", ((TvpMenuItem) items.get(2)).getAction());
        // inner beans get the context of the bean that holds them (a singleton: the application)
        assertSame(app, ((TvpMenuItem) items.get(3)).getContext());

        // unknown names: null through Bean, an exception from the context
        assertNull(new Bean<Object>("noSuchBean").get(app));
        try {
            beans.getBean("noSuchBean");
            fail();
        } catch (IllegalArgumentException expected) {
            // named in the message
            assertTrue(expected.getMessage().contains("noSuchBean"));
        }
    }

    @Test
    public void screenBeansGetTheActivityThatStartedLast() throws Exception {
        Activity main = Host.launch(null);

        // the first screen found the loaded beans through its hook and is the current context
        assertSame(main, BeanConfig.localizerBean.get(main).getContext());
        // singletons keep the application context; the lookup goes through the activity
        assertSame(RuntimeEnvironment.getApplication(), BeanConfig.meteoMapperBean.get(main).getContext());
    }
}
