/*
 * Shows a single article in a web view fragment with bookmark actions. After configuration it
 * requires the fragment, attaches a bookmark adapter and loads the article from the launching
 * intent. Later intents delivered to the same instance reuse that fragment and replace the
 * article.
 */
package ch.srf.android.newsapp.activity;

import android.content.Intent;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ArrayUtils;
import ch.srf.android.eco.cms.CmsPageArticle;
import ch.srf.android.newsapp.R;
import ch.srf.android.newsapp.action.BookmarkAdapter;

import java.io.Serializable;
import java.util.Objects;

public class ArticleActivity extends BaseActivity<Serializable> {

    private WebViewFragment webViewFragment;

    public ArticleActivity() {
        // The false flag is passed as toolbarVerticalScrolling to the base class, and a splash
        // layout serves as the hidden content.
        super(R.layout.activity_article, R.layout.layout, R.layout.splash, false);
        setToolbarElevationDefault(0);
    }

    @Override
    public void onConfigProvided(BeanContext context) {
        super.onConfigProvided(context);

        // requireNonNull throws at once if the layout lacks the web view fragment, since every
        // later step uses it.
        webViewFragment = Objects.requireNonNull((WebViewFragment) getSupportFragmentManager().findFragmentById(R.id.srflib_fragment_webview));
        webViewFragment.addActionListener(new BookmarkAdapter.WebViewActionAdapter(webViewFragment));
        setBackIndicator(true);
        setArticleFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Loads the new intent's article into the already attached fragment.
        setArticleFromIntent(intent);
    }

    @Override
    protected String[] getIntentParams() {
        // Adds "articleId" to the intent parameters the base class knows about.
        return ArrayUtils.add(super.getIntentParams(), "articleId");
    }

    private void setArticleFromIntent(Intent intent) {
        // A direct "url" extra wins over "articleId". With neither extra, a warning is logged and
        // the activity closes.
        if (intent.hasExtra("url")) {
            webViewFragment.setUrl(intent.getStringExtra("url"));
        } else if (intent.hasExtra("articleId")) {
            webViewFragment.setUrl(new CmsPageArticle(intent.getStringExtra("articleId")).getUrl());
        } else {
            LogHelper.log(this, LogHelper.WARN, "no article id given - finish activity");
            finish();
        }
    }
}
