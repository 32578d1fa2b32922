/*
 * Builds a launcher shortcut that deep-links to a landing page. Measurements are made only from
 * events whose content description is typed "Landingpage", and each one records whether the source
 * was an article event ("article") or not ("default"). The static weight map holds factors for
 * those two keys. createInfo turns the data of a rule's result into a ShortcutInfo with a
 * deep-link intent.
 */
package ch.srf.android.shortcut.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.analytics.content.ContentDescription;
import ch.srf.android.analytics.event.cms.ArticleEvent;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.shortcut.Rule;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.event.MeasureEvent;
import ch.srf.android.shortcut.rule.ExecutionResult;

import java.util.HashMap;
import java.util.Map;

@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public class LandingpageShortcut extends AbstractShortcut<Measurement> {

    /**
     * Keys match the strings returned by determineEventType. An article visit counts at 0.75 of a
     * default one: 100 units of time weigh as 75.
     */
    private static final Map<String, Float> WEIGHT_MAP = new HashMap<>();

    static {
        WEIGHT_MAP.put("default", 1f);
        WEIGHT_MAP.put("article", 0.75f);
    }

    public static Map<String, Float> getWeightMap() {
        return WEIGHT_MAP;
    }

    public LandingpageShortcut(Rule<Measurement> rule) {
        super(rule);
    }

    @NonNull
    @Override
    public ShortcutInfo createInfo(ExecutionResult<Measurement> result, Context androidContext) {
        Measurement measurement = result.getData();
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
        shortcutIntent.setData(createTargetUri(measurement));
        // getId() is per class, so republishing replaces the single landing page shortcut rather
        // than adding another.
        return new ShortcutInfo.Builder(Srf.Configuration.getApplication(), getId())
                .setShortLabel(measurement.getName())
                .setIntent(shortcutIntent)
                .setIcon(Icon.createWithResource(androidContext, R.drawable.shortcut_icon_landingpage))
                .build();
    }

    @Override
    public Measurement createMeasurement(MeasureEvent event) {
        ContentDescription contentDescription = event.getContentDescription();
        // A null return means nothing is recorded. This happens for events without a description,
        // or with one of any other type.
        if (contentDescription == null || !"Landingpage".equals(contentDescription.getContentType())) {
            return null;
        }

        return new Measurement(
                contentDescription.getContentId(),
                contentDescription.getTitle(),
                "Landingpage",
                determineEventType(event),
                event.getType());
    }

    protected Uri createTargetUri(Measurement measurement) {
        return Uri.parse(Srf.Configuration.getDeepLinkSchema().second + "://landingpage?id=" + measurement.getContentId());
    }

    private String determineEventType(MeasureEvent event) {
        // Uses the same article test as ArticleRubricContentDescriptionFactory, so rubric-derived
        // measurements are tagged "article".
        return event.getSource() instanceof ArticleEvent && ((ArticleEvent) event.getSource()).isOfCmsContent(Article.class)
                ? "article" : "default";
    }

}
