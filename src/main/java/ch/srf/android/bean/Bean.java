/*
 * Typed handle for a named bean looked up in a BeanContext, given directly or found through an
 * Android Context. A missing bean yields null; the cast to T is unchecked, so a bean of another
 * type fails only where the caller uses the result.
 */
package ch.srf.android.bean;

import android.content.Context;
import android.content.ContextWrapper;

import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.core.helper.LogHelper;

public class Bean<T> {
    private String name;

    public Bean(String name) {
        this.name = name;
    }

    public T get(BeanContext beanContext) {
        if (beanContext.hasBean(name)) {
            return (T)beanContext.getBean(name);
        }
        return null;
    }

    public T get(Context context) {
        // A context with no reachable BeanContextAware throws, while an aware context whose bean
        // context is still null just returns null.
        BeanContextAware aware = deriveConfigAware(context);
        if (aware == null) {
            throw new IllegalArgumentException("context do not refer to a valid config");
        }

        if (aware.getBeanContext() == null) {
            if (LogHelper.isEnabled(LogHelper.DEBUG)) {
                LogHelper.log(this, LogHelper.DEBUG, "config aware has no valid config - context: {0}", context);
            }
            return null;
        }

        if (aware.getBeanContext().hasBean(name)) {
            return (T)aware.getBeanContext().getBean(name);
        }
        return null;
    }

    private BeanContextAware deriveConfigAware(Context context) {
        // Checked in order: the context itself, its direct base context if it is a ContextWrapper,
        // then the application context; only one wrapper level is unwrapped.
        if (context instanceof BeanContextAware) {
            return (BeanContextAware)context;
        }
        if (context instanceof ContextWrapper) {
            ContextWrapper wrapper = (ContextWrapper) context;
            if (wrapper.getBaseContext() instanceof BeanContextAware) {
                return (BeanContextAware)wrapper.getBaseContext();
            }
        }
        if (context.getApplicationContext() instanceof BeanContextAware) {
            return (BeanContextAware)context.getApplicationContext();
        }
        return null;
    }
}
