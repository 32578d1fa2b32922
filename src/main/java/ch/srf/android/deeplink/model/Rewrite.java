/*
 * Holds one rewrite rule for Rewrites.doRewrite: a regular expression matched case-insensitively
 * against a whole URI, and a replacement template whose {n} tokens take the match groups. Gson
 * fills it from the JSON fields pattern and replacement.
 */
package ch.srf.android.deeplink.model;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Rewrite {

    @SerializedName(value = "pattern")
    private String pattern;

    @SerializedName(value = "replacement")
    private String replacement;

    public String getPattern() {
        return this.pattern;
    }

    public Rewrite(String pattern, String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    public String getReplacement() {
        return replacement;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        // Two rules are equal when both fields are equal, two nulls included, and hashCode uses
        // the same fields.
        final Rewrite other = (Rewrite) obj;
        return Objects.equals(this.getPattern(), other.getPattern())
                && Objects.equals(this.getReplacement(), other.getReplacement());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPattern(), getReplacement());
    }
}
