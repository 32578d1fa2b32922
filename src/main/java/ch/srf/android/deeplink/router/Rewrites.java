/*
 * Keeps regex rewrite rules by priority and rewrites a URI by applying them in sequence. Rules
 * come from addRewrite or from a raw JSON resource whose keys are patterns and whose values are
 * replacements. doRewrite walks HIGH, NORMAL, then LOW and, within a priority, takes the newest
 * rule first. A matching rule replaces the whole string, so every later rule is tested against the
 * rewritten text.
 */
package ch.srf.android.deeplink.router;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RawRes;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.UrlEncodeDecode;
import ch.srf.android.core.util.reader.RawResourceReader;
import ch.srf.android.deeplink.model.Rewrite;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Rewrites {

    private final Map<Priority, List<Rewrite>> rewrites = new HashMap<>();

    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    public Uri doRewrite(@NonNull Uri uri, String schemaName) {
        String strUri = String.valueOf(uri);
        for (Priority priority : new Priority[] {Priority.HIGH, Priority.NORMAL, Priority.LOW}) {
            List<Rewrite> rewrites = this.rewrites.get(priority);
            if (rewrites == null || rewrites.size() <= 0) {
                continue;
            }
            // Walking backwards lets a rule added later win over earlier rules of the same
            // priority.
            for (int i = rewrites.size() - 1; i >= 0; i--) {
                Rewrite rewrite = this.rewrites.get(priority).get(i);
                Pattern pattern;
                try {
                    // A pattern that fails to compile is logged and skipped, and the remaining
                    // rules still run.
                    pattern = Pattern.compile(rewrite.getPattern(), Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e) {
                    LogHelper.log(this, LogHelper.ERROR, e.getMessage(), e);
                    continue;
                }
                MatchResult result = match(pattern, strUri);
                if (result == null) {
                    continue;
                }
                strUri = rewrite.getReplacement();
                for (int groupId = 0; groupId <= result.groupCount(); groupId++) {
                    String group = result.group(groupId);
                    // Group 0 is first encoded with UrlEncodeDecode.encode, and quoteReplacement
                    // keeps any $ and backslashes in group text literal.
                    if (groupId == 0) {
                        group = UrlEncodeDecode.encode(group);
                    }
                    strUri = strUri.replaceAll("\\{" + groupId + "\\}", Matcher.quoteReplacement(group == null ? "" : group));
                }
            }
        }
        strUri = strUri.replaceAll("DEEPLINK_SCHEMA", schemaName);
        return Uri.parse(strUri);
    }

    /**
     * Each key becomes a NORMAL rule, so resource rules loaded after coded ones are tried first;
     * false is returned only for an IOException.
     */
    public boolean loadFromResources(@NonNull Context context, @RawRes int resourceId) {
        RawResourceReader reader = new RawResourceReader(resourceId);
        try {
            reader.read(rawResourceText -> {
                JsonObject jsonObject = JsonParser.parseString(rawResourceText).getAsJsonObject();
                for (String pattern : jsonObject.keySet()) {
                    addToRewriteList(Priority.NORMAL, new Rewrite(pattern, jsonObject.get(pattern).getAsString()));
                }
            });
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public void addRewrite(@NonNull Rewrite rewrite) {
        addRewrite(rewrite, Priority.NORMAL);
    }

    public void addRewrite(@NonNull Rewrite rewrite, Priority priority) {
        addToRewriteList(priority, rewrite);
    }

    /**
     * Only a match of the entire string counts; otherwise the result is null.
     */
    MatchResult match(Pattern pattern, String uri) {
        Matcher matcher = pattern.matcher(uri);
        if (matcher.matches()) {
            return matcher.toMatchResult();
        }
        return null;
    }

    private void addToRewriteList(Priority priority, Rewrite rewrite) {
        if (rewrites.get(priority) == null) {
            rewrites.put(priority, new ArrayList<>());
        }
        Objects.requireNonNull(rewrites.get(priority)).add(rewrite);
    }

}
