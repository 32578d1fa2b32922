package ch.srg.analytics;

import androidx.annotation.Nullable;

/**
 * Labels of a hidden event: its type, value and source, and optional further values.
 */
public class HiddenEventLabels {

    @Nullable
    public String type;
    @Nullable
    public String value;
    @Nullable
    public String source;
    @Nullable
    public String[] extraValues;

    public HiddenEventLabels(@Nullable String type, @Nullable String value, @Nullable String source) {
        this.type = type;
        this.value = value;
        this.source = source;
    }
}
