/*
 * Application that builds one BeanContext off the main thread and hands it to registered
 * BeanContextAware listeners. The first setCurrentContext call, which BeanContextActivity makes in
 * onStart, starts a BeanContextLoader AsyncTask that runs doLoadBeanContext in the background.
 * onBeanContextLoaded then attaches the latest context and posts a main-thread callback to each
 * listener, plus an event bus message. Once the context is loaded, later setCurrentContext calls
 * only swap the Context on the existing BeanContext.
 */
package ch.srf.android.bean.application;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.XmlRes;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.bean.intf.BeanContextProvider;
import ch.srf.android.core.activity.inflate.LayoutInflaterBuilder;
import ch.srf.android.core.application.SrfApplication;
import ch.srf.android.core.event.EventBus;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.Profiler;

import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.List;

public class BeanContextApplication extends SrfApplication implements BeanContextProvider, EventBus.Consumer {

    @XmlRes
    private int beanContextResId;
    
    private BeanContext beanContext;
    private BeanContextLoader beanContextLoader;
    private List<BeanContextAware> listeners;
    private Handler handler;
    
    /**
     * setCurrentContext writes this field while doLoadBeanContext reads it on the loader's
     * background thread, so it is volatile.
     */
    private volatile Context initialContext;
    
    public BeanContextApplication(@XmlRes int beanContextResId, Class uncaughtExceptionHandler, Class exceptionHandler) {
        super(uncaughtExceptionHandler, exceptionHandler);
        this.beanContextResId = beanContextResId; 
        this.listeners = new ArrayList<>();
        this.handler = new Handler(Looper.getMainLooper());
    }

    public Context getInitialContext() {
        return initialContext;
    }
    
    @Override
    public BeanContext getBeanContext() {
        return beanContext;
    }

    @Override
    public void setBeanContext(BeanContext beanContext) {
        this.beanContext = beanContext;
    }

    @Override
    public void addBeanContextAware(BeanContextAware beanContextAware) {
        listeners.add(beanContextAware);
        // A listener added after loading gets the context at once and synchronously; one added
        // before loading waits for fireBeanContextLoaded.
        if (getBeanContext() != null) {
            beanContextAware.setBeanContext(getBeanContext());
        }
    }

    @Override
    public void removeBeanContextAware(BeanContextAware beanContextAware) {
        listeners.remove(beanContextAware);
    }
    
    @Override
    public void setCurrentContext(Context context) {
        this.initialContext = context;
        
        if (this.beanContext == null) {
            // A new loader starts only when none exists or the previous one was cancelled, so
            // repeated onStart calls during loading do not start a second load.
            if (beanContextLoader == null || beanContextLoader.isCancelled()) {
                beanContextLoader = new BeanContextLoader();
                beanContextLoader.execute(new Void[0]);    
            }
        } else {
            this.beanContext.setContext(context);
        }
    }
    
    protected void fireBeanContextLoaded() {
        handler.post(() -> {
            // Iterating over a copy lets listeners add or remove themselves inside setBeanContext
            // without a ConcurrentModificationException.
            for (BeanContextAware beanContextAware : new ArrayList<>(listeners)) {
                beanContextAware.setBeanContext(beanContext);
            }
            new EventBus(this).push("event.core.application.beanContextLoaded", beanContext);
        });
    }
    
    protected void onBeanContextLoaded(BeanContext beanContext) {
        if (getInitialContext() != null) {
            beanContext.setContext(getInitialContext());
        }
        fireBeanContextLoaded();
    }
    
    @Override
    public final void onEventBusEvent(EventBus.Event event) {
        
    }
    
    class BeanContextLoader extends AsyncTask<Void, Void, BeanContext> {
        
        @Override
        protected BeanContext doInBackground(Void... voids) {
            return doLoadBeanContext();
        }
        
        @Override
        protected void onPostExecute(BeanContext beanContext) {
            // When isTerminated() reports true, delivery is skipped and listeners are not
            // notified.
            if (!isTerminated()) 
                onBeanContextLoaded(beanContext);
        }
    }
    
    protected BeanContext doLoadBeanContext() {
        Functions.uncheckedException(() -> {
            ProviderInstaller.installIfNeeded(this);
        }, "not available");
        
        Profiler profiler = new Profiler().start();
        BeanContext beanContext = new BeanContext(beanContextResId, this);
        // The Context read here may be replaced while loading runs; onBeanContextLoaded sets the
        // latest one again.
        beanContext.setContext(getInitialContext());
        
        beanContext.prefetch();
        
        LayoutInflaterBuilder.registerDefaults();

        // This is assigned on the background thread before onPostExecute runs, so getBeanContext
        // can return non-null before listeners have been notified.
        this.beanContext = beanContext;
        profiler.stop().out("application bean context loaded");
        return beanContext;        
    }
}
