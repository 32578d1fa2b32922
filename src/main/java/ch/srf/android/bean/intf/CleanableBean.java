/*
 * A contract for a bean that offers a single cleanUp operation.
 */
package ch.srf.android.bean.intf;

public interface CleanableBean {

	void cleanUp();
}
