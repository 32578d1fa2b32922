/*
 * Activity base class that gets a shared BeanContext from its Application when the Application
 * implements BeanContextProvider. If the context already exists, delivery to onBeanContextLoaded
 * is posted to the main thread. Otherwise the activity registers as a listener, and the provider
 * calls setBeanContext later. onStart reports the activity to the provider as its current context,
 * and onDestroy unregisters it.
 */
package ch.srf.android.bean.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.bean.intf.BeanContextProvider;
import ch.srf.android.core.activity.SrfActivity;
import ch.srf.android.core.helper.LogHelper;

import java.io.Serializable;

public class BeanContextActivity<Dto extends Serializable> extends SrfActivity<Dto> implements BeanContextAware {

	private BeanContextProvider configProvider;
	private Handler initHandler;
	
	public BeanContextActivity() {
		initHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getApplication() instanceof BeanContextProvider) {
			configProvider = (BeanContextProvider) getApplication(); 
		}
		
		if (configProvider != null && configProvider.getBeanContext() != null) {
			// Posted rather than called directly, so subclasses get onBeanContextLoaded only after
			// onCreate has returned.
			initHandler.post(() -> setBeanContext(configProvider.getBeanContext()));
		} else if (configProvider != null){
			((BeanContextProvider) getApplication()).addBeanContextAware(this);
		}
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		if (configProvider != null) {
			configProvider.setCurrentContext(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (configProvider != null) {
			configProvider.removeBeanContextAware(this);
		}
		super.onDestroy();
	}
	
	@Override
	public final void setBeanContext(BeanContext beanContext) {
		onBeanContextLoaded(beanContext);
	}
	
	/**
	 * Hook for subclasses and empty by default; it is reached only through setBeanContext, which
	 * is final.
	 */
	protected void onBeanContextLoaded(BeanContext beanContext) {
	    
	}

	@Override
	public final BeanContext getBeanContext() {
	    // Without a provider, for example when the Application does not implement
	    // BeanContextProvider, this returns null.
	    if (this.configProvider == null && LogHelper.isEnabled(LogHelper.WARN)) {
	        LogHelper.log(this, LogHelper.WARN, "no config provider available");
	    }
	    
		return this.configProvider != null ? this.configProvider.getBeanContext() : null;
	}

	
}
