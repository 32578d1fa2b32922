package ch.srf.android.shortcut.rule;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.shortcut.GlobalConfig;
import ch.srf.android.shortcut.Rule;
import ch.srf.android.shortcut.persistence.OrmDatabase;

/**
 * Valid once the contents of one content type were visited often enough: a visit is a measured
 * enter followed by its leave. The minimum is the configured delete threshold, so a shortcut whose
 * visits fall below it is removed again.
 */
@RequiresApi
public class MinVisitRule<T> implements Rule<T> {

    private final String contentType;

    public MinVisitRule(@NonNull String contentType) {
        this.contentType = contentType;
    }

    @NonNull
    @Override
    public final ExecutionResult<T> execute(@NonNull OrmDatabase db, @NonNull GlobalConfig config) {
        return onExecute(db, config, contentType);
    }

    /**
     * Decides only validity; subclasses add the data their shortcut needs.
     */
    protected ExecutionResult<T> onExecute(OrmDatabase database, GlobalConfig config, String contentType) {
        return new ExecutionResult<>(database.countVisits(contentType) >= getMinVisits(config));
    }

    protected int getMinVisits(GlobalConfig config) {
        return config.getDeleteThreshold();
    }
}
