/*
 * Binds a regular expression to the actions Router runs for a deeplink that matches it. Router
 * tests the pattern case-insensitively against the whole decoded, rewritten URI and takes the
 * first route in the order routes were added. It then calls onStart with the new RouteMatch and a
 * context; onStop is kept here and may be null.
 */
package ch.srf.android.deeplink.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.deeplink.schema.Deeplink;

import java.util.Objects;

public class Route<T extends Deeplink> {

    private final String pattern;
    private Action<T> onStart;
    private Action<T> onStop;

    public Route(@NonNull String pattern, @NonNull Action<T> onStart) {
        this(pattern, onStart, null);
    }
    public Route(@NonNull String pattern, @NonNull Action<T> onStart, @Nullable Action<T> onStop) {
        this.pattern = pattern;
        this.onStart = onStart;
        this.onStop = onStop;
    }

    @NonNull
    public String getPattern() {
        return pattern;
    }

    public Action<T> getOnStart() {
        return onStart;
    }

    public Action<T> getOnStop() {
        return onStop;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        // Equality covers the pattern and both actions, compared with the actions' own equals, so
        // Router.removeRoute drops the first registered route equal to its argument.
        final Route other = (Route) obj;
        return Objects.equals(this.getPattern(), other.getPattern())
                && Objects.equals(this.getOnStart(), other.getOnStart())
                && Objects.equals(this.getOnStop(), other.getOnStop());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPattern(), getOnStart(), getOnStop());
    }

    @NonNull
    @Override
    public String toString() {
        return "Route{" +
                "pattern='" + pattern + '\'' +
                ", onStart=" + onStart +
                ", onStop=" + onStop +
                '}';
    }
}
