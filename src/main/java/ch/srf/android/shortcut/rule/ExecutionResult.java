package ch.srf.android.shortcut.rule;

import androidx.annotation.Nullable;

/**
 * Outcome of a rule: whether its shortcut is valid, and the data the shortcut is built from.
 */
public class ExecutionResult<T> {

    private final boolean valid;

    private final T data;

    public ExecutionResult(boolean valid) {
        this(valid, null);
    }

    public ExecutionResult(boolean valid, @Nullable T data) {
        this.valid = valid;
        this.data = data;
    }

    public boolean isValid() {
        return valid;
    }

    @Nullable
    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ExecutionResult{valid=" + valid + ", data=" + data + "}";
    }
}
