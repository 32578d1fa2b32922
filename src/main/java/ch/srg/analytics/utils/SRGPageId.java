package ch.srg.analytics.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Builds the page ids of the analytics services: lower case, without accents, words joined by
 * dashes, levels joined by dots. For example, levels "News", "Schweiz" and title "Zürich & Bern"
 * give the page id "news.schweiz.zurich-and-bern".
 */
public final class SRGPageId {

    private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    private static final Pattern AND = Pattern.compile("\\s*[&+]\\s*");
    private static final Pattern NOT_ALLOWED = Pattern.compile("[^a-z0-9 -]");
    private static final Pattern SPACES = Pattern.compile("\\s+");
    private static final Pattern DASHES = Pattern.compile("-{2,}");

    private SRGPageId() {
    }

    /**
     * A title as it is reported: trimmed, with each run of white space a single blank.
     */
    @NonNull
    public static String normalizeTitle(@Nullable String title) {
        return title == null ? "" : SPACES.matcher(title.trim()).replaceAll(" ");
    }

    /**
     * The id form of a title or level; empty for null or a text without letters and digits.
     */
    @NonNull
    public static String normalize(@Nullable String text) {
        if (text == null) {
            return "";
        }
        String normalized = Normalizer.normalize(text.toLowerCase(Locale.GERMAN).trim(), Normalizer.Form.NFD);
        normalized = DIACRITICS.matcher(normalized).replaceAll("");
        normalized = AND.matcher(normalized).replaceAll(" and ");
        normalized = NOT_ALLOWED.matcher(normalized).replaceAll(" ");
        normalized = SPACES.matcher(normalized.trim()).replaceAll("-");
        normalized = DASHES.matcher(normalized).replaceAll("-");
        return normalized;
    }

    /**
     * The normalized levels joined by dots, empty levels left out; "app" without any level.
     */
    @NonNull
    public static String getCategory(@Nullable String[] levels) {
        StringBuilder category = new StringBuilder();
        if (levels != null) {
            for (String level : levels) {
                String normalized = normalize(level);
                if (!normalized.isEmpty()) {
                    if (category.length() > 0) {
                        category.append('.');
                    }
                    category.append(normalized);
                }
            }
        }
        return category.length() > 0 ? category.toString() : "app";
    }

    /**
     * The category of the levels followed by the normalized title.
     */
    @NonNull
    public static String getPageId(@Nullable String title, @Nullable String... levels) {
        return getCategory(levels) + "." + normalize(normalizeTitle(title));
    }
}
