/*
 * Parses iCalendar text into a tree of Component objects in one pass. parseCalendar unfolds the
 * text into logical lines, turns each into a Property with parseLine, which resolves escapes
 * through unescape, and places it using a stack of open components. Component and property names
 * are upper-cased with the root locale, so lookups ignore case.
 */
package ch.srf.android.thirdparty;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small iCalendar (RFC 5545) reader: unfolds the content lines and builds the tree of components
 * (BEGIN:NAME ... END:NAME) with their properties and values.
 */
public class ICalendar {

    private ICalendar() {
    }

    /**
     * Parses text holding one top-level component, usually a VCALENDAR.
     *
     * @throws FormatException if the text is not a well-formed component
     */
    @NonNull
    public static Component parseCalendar(@NonNull String text) throws FormatException {
        final List<String> lines = unfold(text);
        Component root = null;
        // Stack of components opened by BEGIN and not yet closed; the last element is the
        // innermost, which receives new properties and children.
        final List<Component> open = new ArrayList<>();
        for (String line : lines) {
            final Property property = parseLine(line);
            final String name = property.getName();
            if ("BEGIN".equals(name)) {
                // Upper-casing here makes BEGIN:vevent and BEGIN:VEVENT give the same component
                // name.
                final Component component = new Component(property.getValue().toUpperCase(Locale.ROOT));
                if (open.isEmpty()) {
                    // A second BEGIN at depth zero after the root closed fails, e.g. BEGIN:A,
                    // END:A, BEGIN:B.
                    if (root != null) {
                        throw new FormatException("more than one top-level component");
                    }
                    root = component;
                } else {
                    open.get(open.size() - 1).addChild(component);
                }
                open.add(component);
            } else if ("END".equals(name)) {
                if (open.isEmpty()) {
                    throw new FormatException("END without BEGIN: " + line);
                }
                final Component component = open.remove(open.size() - 1);
                // Compared ignoring case, since the stored name is upper-case but the END value is
                // kept as written.
                if (!component.getName().equalsIgnoreCase(property.getValue())) {
                    throw new FormatException("END:" + property.getValue() + " does not close " + component.getName());
                }
            } else {
                if (open.isEmpty()) {
                    throw new FormatException("property outside of a component: " + line);
                }
                open.get(open.size() - 1).addProperty(property);
            }
        }
        // Empty or blank input leaves root null, because unfold dropped every line.
        if (root == null) {
            throw new FormatException("no component found");
        }
        if (!open.isEmpty()) {
            throw new FormatException("component not closed: " + open.get(open.size() - 1).getName());
        }
        return root;
    }

    /**
     * Splits the text into content lines, joining folded lines (a line break followed by a space or
     * tab continues the previous line). Empty lines are dropped.
     */
    private static List<String> unfold(String text) {
        final List<String> lines = new ArrayList<>();
        // CRLF and lone CR both become LF before splitting, so all three line-ending styles unfold
        // alike.
        final String[] raw = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        StringBuilder current = null;
        for (String line : raw) {
            // Only the first whitespace character of a continuation is dropped: DESCRIPTION:ab
            // followed by " cd" becomes DESCRIPTION:abcd.
            if (current != null && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                current.append(line, 1, line.length());
                continue;
            }
            // An empty builder is skipped, which is how blank lines disappear.
            if (current != null && current.length() > 0) {
                lines.add(current.toString());
            }
            current = new StringBuilder(line);
        }
        if (current != null && current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * NAME *(";" PARAM "=" VALUE *("," VALUE)) ":" VALUE; parameter values may be quoted.
     */
    private static Property parseLine(String line) throws FormatException {
        int i = 0;
        final int length = line.length();
        // Scans the name up to the first ';' or ':'; a line starting with either, or holding
        // neither, is rejected.
        while (i < length && line.charAt(i) != ';' && line.charAt(i) != ':') {
            i++;
        }
        if (i == 0 || i == length) {
            throw new FormatException("not a content line: " + line);
        }
        final Property property = new Property(line.substring(0, i).trim().toUpperCase(Locale.ROOT));
        // Each pass skips one parameter and leaves i on the ';' or ':' ending it, so the loop
        // stops on the ':' that starts the value.
        while (line.charAt(i) == ';') {
            i++;
            while (i < length && line.charAt(i) != '=') {
                i++;
            }
            if (i == length) {
                throw new FormatException("parameter without value: " + line);
            }
            i++;
            // A quoted parameter value may hold ';' and ':'.
            boolean quoted = false;
            while (i < length) {
                final char c = line.charAt(i);
                // Quotes only steer where the scan stops, as parameters are not stored: in
                // DTSTART;X="a:b":1 the quoted ':' is passed over.
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == ';' || c == ':')) {
                    break;
                }
                i++;
            }
            if (i == length) {
                throw new FormatException("property without value: " + line);
            }
        }
        // Everything after the delimiter is the value, so DTSTART:a:b has the value a:b.
        property.setValue(unescape(line.substring(i + 1)));
        return property;
    }

    /**
     * Resolves the text escapes \\, \;, \, and \n (or \N).
     */
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        final StringBuilder result = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // Any escaped character other than n or N is kept as is, so \; gives ; and a trailing
            // lone backslash stays.
            if (c == '\\' && i + 1 < value.length()) {
                final char next = value.charAt(++i);
                result.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The text is not valid iCalendar.
     */
    public static class FormatException extends Exception {

        public FormatException(String message) {
            super(message);
        }
    }

    /**
     * A component (VCALENDAR, VEVENT, VALARM, ...) with its properties and sub-components.
     */
    public static class Component {

        private final String name;
        private final List<Component> children = new ArrayList<>();
        /**
         * Keyed by upper-cased name in first-seen order; each list keeps repeated properties in
         * document order.
         */
        private final Map<String, List<Property>> properties = new LinkedHashMap<>();

        Component(@NonNull String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * The sub-components in document order; empty if there are none.
         */
        @NonNull
        public List<Component> getComponents() {
            return Collections.unmodifiableList(children);
        }

        void addChild(@NonNull Component child) {
            children.add(child);
        }

        void addProperty(@NonNull Property property) {
            List<Property> list = properties.get(property.getName());
            if (list == null) {
                list = new ArrayList<>();
                properties.put(property.getName(), list);
            }
            list.add(property);
        }

        /**
         * The first property of that name, or null.
         */
        @Nullable
        public Property getFirstProperty(@NonNull String name) {
            // Upper-cases the query to match the keys, so asking for summary finds SUMMARY.
            final List<Property> list = properties.get(name.toUpperCase(Locale.ROOT));
            return list != null && !list.isEmpty() ? list.get(0) : null;
        }
    }

    /**
     * A property: its name and (unescaped) value. Parameters are read over, not kept.
     */
    public static class Property {

        private final String name;
        /**
         * Not final: parseLine sets it after scanning the parameters.
         */
        private String value;

        Property(@NonNull String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        void setValue(String value) {
            this.value = value;
        }
    }
}
