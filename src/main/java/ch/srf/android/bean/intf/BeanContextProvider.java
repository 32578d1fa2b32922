/*
 * Supplies a BeanContext, tracks aware listeners and receives the current Android Context.
 */
package ch.srf.android.bean.intf;

import android.content.Context;

public interface BeanContextProvider extends BeanContextAware {

    void addBeanContextAware(BeanContextAware beanContextAware);

    void removeBeanContextAware(BeanContextAware beanContextAware);
    
    void setCurrentContext(Context context);
}
