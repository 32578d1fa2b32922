package ch.srf.android.newsapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import ch.srf.android.Srf;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.deeplink.router.Router;
import ch.srf.android.newsapp.activity.command.ShowMain;
import ch.srf.android.newsapp.application.Application;

/**
 * Entry for app links (VIEW intents with the app's schemes, from outside, launcher shortcuts and
 * notification actions): once the app has started, hands the link to the router, which opens the
 * matching screen or its fallback, and closes itself. It shows nothing.
 */
public class DeeplinkActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        route(intent);
    }

    private void route(Intent intent) {
        Uri uri = intent != null ? intent.getData() : null;
        Router router = Srf.Configuration.getDeeplinkRouter();
        if (uri != null && router != null) {
            // Routing waits for the start: the app configuration's sections add their rewrites.
            ((Application) getApplication()).onStarted().then(v -> {
                LogHelper.log(this, LogHelper.INFO, "route app link: {0}", uri);
                router.doRoute(uri, this);
                finish();
            });
        } else {
            // nothing to route: the app opens as from the launcher
            new ShowMain().launch(this);
            finish();
        }
    }
}
