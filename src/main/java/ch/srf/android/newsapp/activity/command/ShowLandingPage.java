/*
 * Opens a landing page for a deep-link URL and passes that URL as a string extra. Subclasses pick
 * the target activity through getActivityClass, and a null URL falls back to the main screen.
 */
package ch.srf.android.newsapp.activity.command;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import ch.srf.android.core.activity.command.ActivityCommand;
import ch.srf.android.deeplink.schema.LandingPage;
import ch.srf.android.newsapp.activity.LandingPageActivity;

import java.net.URL;

public class ShowLandingPage extends ActivityCommand {

    protected URL url;

    /**
     * Package-private so that subclasses such as ShowMain can start with a null url.
     */
    ShowLandingPage() {
        // no-op constructor
    }

    public ShowLandingPage(@NonNull LandingPage landingPage) {
        this.url = landingPage.getUrl();
    }

    protected Class<? extends LandingPageActivity> getActivityClass() {
        return LandingPageActivity.class;
    }

    @Override
    protected Intent buildIntent(Context context) {
        // The new ShowMain is asked only for its activity class, so the fallback intent carries no
        // extras.
        if (url == null) {
            // redirect to main if no url is given
            return new Intent(context, new ShowMain().getActivityClass());
        }

        Intent intent = new Intent(context, getActivityClass());
        intent.putExtra("landingPageUrl", String.valueOf(url));
        return intent;
    }
}
