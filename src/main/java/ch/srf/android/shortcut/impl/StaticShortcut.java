/*
 * Wraps a fixed shortcut whose id, label, icon and view-intent URI are read from resources once,
 * when it is constructed. Its rule always succeeds and it never produces measurements, so it stays
 * eligible regardless of usage history. An optional replacement class names another shortcut type
 * tied to it.
 */
package ch.srf.android.shortcut.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import ch.srf.android.Srf;
import ch.srf.android.shortcut.Rule;
import ch.srf.android.shortcut.Shortcut;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.event.MeasureEvent;
import ch.srf.android.shortcut.rule.ExecutionResult;

/**
 * static shortcut that is not managed by Srf.lib.
 */
@RequiresApi(api = Build.VERSION_CODES.N_MR1)
public class StaticShortcut implements Shortcut<Void> {

    private final ShortcutInfo info;
    private final Class<? extends Shortcut<?>> replacementClass;

    public StaticShortcut(Context context, int idResource, int shortLabelResource, int iconResource, String action, @Nullable Class<? extends Shortcut<?>> replacementClass) {
        // The id comes from a resource string rather than the class, so several static shortcuts
        // can coexist with distinct stable ids.
        info = new ShortcutInfo.Builder(Srf.Configuration.getApplication(), context.getResources().getString(idResource))
                .setShortLabel(context.getResources().getString(shortLabelResource))
                .setIcon(Icon.createWithResource(context, iconResource))
                .setIntent(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(action)))
                .build();
        this.replacementClass = replacementClass;
    }

    @NonNull
    @Override
    public ShortcutInfo createInfo(ExecutionResult<Void> result, Context androidContext) {
        return info;
    }

    @NonNull
    @Override
    public Rule<Void> getRule() {
        // Each call returns a fresh rule that ignores database and config and reports success,
        // carrying no data.
        return (db, config) -> new ExecutionResult<>(true);
    }

    @NonNull
    @Override
    public String getId() {
        return info.getId();
    }

    /**
     * May be null when the constructor was given no replacement.
     */
    public Class<? extends Shortcut<?>> getReplacementClass() {
        return replacementClass;
    }

    @Nullable
    @Override
    public Measurement createMeasurement(MeasureEvent event) {
        // Returning null means events never create measurements for this shortcut.
        return null;
    }

}
