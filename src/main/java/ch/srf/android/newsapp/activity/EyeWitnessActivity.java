/*
 * Web page activity that takes its title from activity_eyewitness and loads one fixed web page
 * into the fragment supplied by its base class.
 */
package ch.srf.android.newsapp.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.component.fragment.WebViewFragment;
import ch.srf.android.core.util.StringResource;
import ch.srf.android.newsapp.R;

public class EyeWitnessActivity extends AbstractWebViewPageActivity
{
    @Override
    protected @Nullable StringResource onCreateTitle()
    {
        return new StringResource(R.string.activity_eyewitness);
    }

    @Override
    protected void onLoadUrl(@NonNull WebViewFragment fragment)
    {
        fragment.setUrl("https://www.srf.ch/article/19218129/webview");
    }
}
