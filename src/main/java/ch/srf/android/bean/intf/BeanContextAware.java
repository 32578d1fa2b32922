/*
 * A receiver of a BeanContext, which it can also return.
 */
package ch.srf.android.bean.intf;

import ch.srf.android.bean.BeanContext;

public interface BeanContextAware {

	void setBeanContext(BeanContext beanContext);
	
	BeanContext getBeanContext();
}
