/*
 * Settings screen built from the settings and splash layouts. Once configuration arrives, it shows
 * its title and a back indicator.
 */
package ch.srf.android.newsapp.activity;

import ch.srf.android.bean.BeanContext;
import ch.srf.android.newsapp.R;

public class SettingsActivity extends AppPageActivity {

    public SettingsActivity() {
        super(R.layout.activity_settings, R.layout.layout, R.layout.splash, true);
    }

    @Override
    public void onConfigProvided(BeanContext beanContext) {
        super.onConfigProvided(beanContext);
        setTitle(R.string.activity_settings);
        setBackIndicator(true);
    }

}
