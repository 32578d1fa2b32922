package ch.srf.android.newsapp.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of {@link Activity#startActivityIfNeeded}: Robolectric hands it to a task manager
 * that records nothing, so the start is lost. As Android does, it starts the activity unless the
 * caller itself is the one the intent names (then false), and the start is recorded like any
 * other, so {@code AppStart.Host.follow} launches it. Used with {@code @Config(shadows = ...)}.
 */
@Implements(Activity.class)
public class ShadowStartIfNeeded extends ShadowActivity {

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        ComponentName target = intent.getComponent();
        if (target == null) {
            ResolveInfo info = realActivity.getPackageManager().resolveActivity(intent, 0);
            target = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (target != null && target.getClassName().equals(realActivity.getClass().getName())) {
            return false;
        }
        realActivity.startActivityForResult(intent, requestCode, options);
        return true;
    }
}
