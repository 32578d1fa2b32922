package ch.srg.dataProvider.integrationlayer.retromodel;

import androidx.annotation.Nullable;

/**
 * Youth protection marking of a media, as the media data gives it ("GREEN", "YELLOW", "RED").
 */
public enum YouthProtectionColorType {
    GREEN, YELLOW, RED;

    /**
     * The type named by value, or null for null or an unknown name.
     */
    @Nullable
    public static YouthProtectionColorType fromValue(@Nullable String value) {
        if (value != null) {
            for (YouthProtectionColorType type : values()) {
                if (type.name().equals(value)) {
                    return type;
                }
            }
        }
        return null;
    }

    @Nullable
    public static String toValue(@Nullable YouthProtectionColorType type) {
        return type != null ? type.name() : null;
    }
}
