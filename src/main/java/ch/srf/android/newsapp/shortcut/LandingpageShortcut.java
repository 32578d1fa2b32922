/*
 * News app version of the library's landing-page shortcut: it supplies a minimum-visit rule and
 * sends each target URI through the app's deeplink router before the shortcut uses it.
 */
package ch.srf.android.newsapp.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import ch.srf.android.Srf;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.rule.ExecutionResult;
import ch.srf.android.shortcut.rule.LandingpageMinVisitRule;

@RequiresApi
public class LandingpageShortcut extends ch.srf.android.shortcut.impl.LandingpageShortcut {
    public LandingpageShortcut() {
        super(new LandingpageMinVisitRule("1646", 20));
    }

    @Override
    @NonNull
    public ShortcutInfo createInfo(ExecutionResult<Measurement> executionResult, Context context) {
        // Delegates unchanged, so only the target URI differs from the superclass.
        return super.createInfo(executionResult, context);
    }

    @Override
    protected Uri createTargetUri(Measurement measurement) {
        // The superclass URI is passed to the router's doRewrite, so the shortcut opens whatever
        // URI the router maps it to.
        Uri uri = super.createTargetUri(measurement);
        return Srf.Configuration.getDeeplinkRouter().doRewrite(uri, false);
    }
}
