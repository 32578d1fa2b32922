/*
 * Creates TvpReducer beans. When a non-empty host override is set, it returns a reducer bound to
 * that host and caches it per host in overrideInstances, so repeated calls for one host share an
 * instance. With no override it falls back to the default bean creation of the parent factory.
 */
package ch.srf.android.newsapp.reducer;

import android.content.Context;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.BeanDelegateFactory;

import java.util.HashMap;
import java.util.Map;

public class TvpReducerFactory extends BeanDelegateFactory<TvpReducer> {

    private String hostOverride;

    /**
     * Keyed by override host. Entries are only added, never removed.
     */
    private Map<String, TvpReducer> overrideInstances = new HashMap<>();

    public void setHostOverride(String hostOverride) {
        this.hostOverride = hostOverride;
    }

    public String getHostOverride() {
        return hostOverride;
    }

    @Override
    public TvpReducer create(BeanContext beanContext, Context context) {
        String host = getHostOverride();
        // A null or empty override counts as no override.
        if (host != null && !"".equals(host)) {
            if (overrideInstances.get(getHostOverride()) == null) {
                overrideInstances.put(getHostOverride(), TvpReducer.newInstance(getHostOverride()));
            }
            return overrideInstances.get(getHostOverride());
        } else {
            return super.create(beanContext, context);
        }
    }
}
