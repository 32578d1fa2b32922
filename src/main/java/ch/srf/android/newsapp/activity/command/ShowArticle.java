/*
 * Builds the intent that opens ArticleActivity for one article, from either the app's own Article
 * entity or a deep-link schema article. Both constructors reduce their source to an id and an
 * optional URL string.
 */
package ch.srf.android.newsapp.activity.command;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.newsapp.activity.ArticleActivity;
import ch.srf.android.newsapp.entity.Article;

public class ShowArticle extends ActivityCommand {

    private final String externalId;

    private final String url;

    public ShowArticle(@NonNull Article article) {
        this.externalId = article.getExternalId();
        this.url = article.getUrl();
    }

    public ShowArticle(@NonNull ch.srf.android.deeplink.schema.Article article) {
        this.externalId = article.getId();
        // The null check keeps a missing URL null, because String.valueOf on a null object yields
        // the text "null".
        this.url = article.getUrl() == null ? null : String.valueOf(article.getUrl());
    }

    @Override
    protected boolean canLaunch(Context context) {
        // Launching requires an id; a URL alone is not enough.
        return this.externalId != null;
    }

    @Override
    protected Intent buildIntent(Context context) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("articleId", this.externalId);
        if (this.url != null) {
            intent.putExtra("url", this.url);
        }
        return intent;
    }
}
