/*
 * Web page activity that loads a feedback form and appends the OS release, device type and model,
 * referrer, app version and analytics visitor id as URL query parameters.
 */
package ch.srf.android.newsapp.activity;

import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import ch.srf.android.Srf;
import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.util.AppUtil;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.R;

import java.util.HashMap;
import java.util.Map;

public class FeedbackActivity extends AbstractWebViewPageActivity
{
    @Override
    protected @NonNull StringResource onCreateTitle()
    {
        return new StringResource(R.string.activity_feedback);
    }

    @Override
    protected void onLoadUrl(@NonNull WebViewFragment fragment)
    {
        fragment.setUrl(appendFeedbackUrlParameters("https://srfonline.typeform.com/to/OsR2Iw"));
    }

    private String appendFeedbackUrlParameters(String url)
    {
        // HashMap iteration order is unspecified, so the parameter order in the URL can vary.
        Map<String, String> map = new HashMap<>();
        map.put("platform", "android");
        map.put("version", Build.VERSION.RELEASE);
        map.put("type", AppUtil.isTablet(this) ? "tablet" : "phone");
        map.put("model", Build.BRAND + " (Model: " + Build.MODEL + ")");
        // "main" when this activity was opened from MenuActivity, otherwise "card".
        map.put("referrer", getLifeCycleHelper().isReferrer(MenuActivity.class) ? "main" : "card");
        map.put("app", "6.5.1 (Build: " + Srf.Configuration.getVersionCode() + ")");
        // The analytics visitor id for the named provider.
        map.put("cid", Srf.Configuration.getAnalyticsContext().getVisitorId("comscore"));

        StringBuilder result = new StringBuilder();

        for (String key : map.keySet())
        {
            // The first pair gets "?" and each later pair "&", e.g.
            // url?platform=android&type=phone, so the base URL must carry no query of its own.
            if (result.length() == 0)
            {
                result.append("?");
            }
            else
            {
                result.append("&");
            }

            result.append(key);
            result.append("=");
            // Only the values are URI-encoded; the fixed keys need no encoding.
            result.append(Uri.encode(map.get(key)));
        }

        return url + result;
    }
}
