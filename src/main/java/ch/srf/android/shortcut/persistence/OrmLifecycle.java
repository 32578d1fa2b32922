package ch.srf.android.shortcut.persistence;

import ch.srf.android.core.persistence.OrmLifeCycleDefault;
import ch.srf.android.shortcut.entity.Measurement;

import java.util.Collections;

/**
 * Life cycle of the shortcuts database: it holds the measurements table only.
 */
class OrmLifecycle extends OrmLifeCycleDefault {

    OrmLifecycle() {
        setEntityClasses(Collections.<Class<?>>singletonList(Measurement.class));
    }
}
