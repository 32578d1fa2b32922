/*
 * Opens MainActivity as a landing-page command that carries a comma-joined breadcrumb. Its url
 * stays null, so the inherited buildIntent always takes the fallback branch and targets
 * MainActivity.
 */
package ch.srf.android.newsapp.activity.command;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ch.srf.android.deeplink.schema.Menu;
import ch.srf.android.newsapp.activity.LandingPageActivity;
import ch.srf.android.newsapp.activity.MainActivity;

public class ShowMain extends ShowLandingPage {

    /**
     * Default for the no-argument constructor; a menu replaces it with its own entries joined by
     * commas, so [a, b] becomes "a,b".
     */
    private String breadcrumb = "news,home";

    public ShowMain() {
        // empty constructor
    }

    public ShowMain(@NonNull Menu menu) {
        this.breadcrumb = TextUtils.join(",", menu.getBreadcrumb());
    }

    @Override
    protected Class<? extends LandingPageActivity> getActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected Bundle buildBundle() {
        Bundle bundle = super.buildBundle();
        if (breadcrumb != null) {
            bundle.putString("breadcrumb", breadcrumb);
        }
        return bundle;
    }
}
