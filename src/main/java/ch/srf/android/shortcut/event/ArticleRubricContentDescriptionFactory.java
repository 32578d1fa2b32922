/*
 * Maps an analytics event for a CMS article to a content description of the article's first
 * rubric, typed "Landingpage". The base factory first builds the article's own description to get
 * its content id. That id is sent in a blocking REST request for the article structure, and the
 * first rubric returned is turned into the new description. A missing id, an unsuccessful response
 * or an empty rubric list is thrown inside Functions.uncheckedException and reported at warn level
 * under a single message.
 */
package ch.srf.android.shortcut.event;

import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ch.srf.android.analytics.AnalyticsEvent;
import ch.srf.android.analytics.content.ContentDescription;
import ch.srf.android.analytics.content.ContentDescriptionFactory;
import ch.srf.android.analytics.content.ContentDescriptionImpl;
import ch.srf.android.analytics.event.cms.ArticleEvent;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.Functions;
import ch.srf.android.deeplink.schema.Article;
import ch.srf.android.eco.api.SrfCmsResource;
import ch.srf.android.eco.api.SrfRestApi;
import ch.srf.android.shortcut.model.cms.ArticleStructureResult;
import ch.srf.android.shortcut.model.cms.Rubric;

import java.util.List;
import java.util.Objects;

import retrofit2.Response;

/**
 * enriches cms article data with the main rubric the article is assigned to.
 */
@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public class ArticleRubricContentDescriptionFactory extends ContentDescriptionFactory {

    @Nullable
    @Override
    public ContentDescription createContentDescription(AnalyticsEvent<?> event) {
        // Any event that is not an article event of CMS article content yields null, so the
        // network is never touched for it.
        if (!(event instanceof ArticleEvent) || !((ArticleEvent) event).isOfCmsContent(Article.class)) {
            return null;
        }
        // The base description supplies the article's content id, which is the key for the
        // structure request.
        ContentDescription description = super.createContentDescription(event);
        return Functions.uncheckedException(() -> {
            if (description.getContentId() == null) {
                throw new RuntimeException("no content id for event: " + event);
            }
            SrfRestApi<SrfCmsResource> predictionResource = new SrfRestApi<>(SrfCmsResource.class);
            // execute() is synchronous, so this method blocks on the network and must run off the
            // main thread.
            Response<ArticleStructureResult> response = predictionResource.getResource().getArticleStructure(description.getContentId()).execute();
            if (!response.isSuccessful()) {
                throw new RuntimeException("response status code " + response.code() + " for content id " + description.getContentId());
            }
            List<Rubric> rubrics = Objects.requireNonNull(response.body()).getRubrics();
            if (rubrics == null || rubrics.size() <= 0) {
                throw new RuntimeException("no rubric received for content id " + description.getContentId());
            }
            // Only the first rubric is used and is treated as the article's main rubric.
            return toContentDescription(response.body().getRubrics().get(0));
        }, "Failed to fetch article structure", LogHelper.WARN);
    }

    ContentDescription toContentDescription(Rubric rubric) {
        // The "Landingpage" content type is the exact string LandingpageShortcut.createMeasurement
        // filters on.
        return new ContentDescriptionImpl(rubric.getContentId(), "Landingpage", rubric.getName());
    }

}
