package ch.srf.android.newsapp.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import ch.srf.android.Srf;
import ch.srf.android.bean.BeanContext;
import ch.srf.android.bean.intf.BeanContextAware;
import ch.srf.android.core.activity.command.OpenGooglePlay;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.intf.callback.Callback;
import ch.srf.android.core.util.JsonAccessor;
import ch.srf.android.newsapp.reducer.Reducer;

/**
 * Shows the update prompt that the app configuration asks for. The configuration's "update" node
 * holds the prompt:
 * <pre>
 * "update": {
 *   "minVersion": "6.6",           // prompt when the app's version name is below it
 *   "title": "...", "text": "...", // the prompt's texts
 *   "updateButton": "...",         // opens the app's store page
 *   "laterButton": "..."           // optional; without it the prompt cannot be dismissed
 * }
 * </pre>
 * Without a prompt, or when the configuration cannot be read, the continuation runs at once. After
 * "later" the prompt does not come again while the app runs.
 */
public class RemoteConfigurator implements BeanContextAware {

    /**
     * Supplies the app configuration.
     */
    public interface DataSource {
        Reducer.Request<JsonAccessor> getRemoteConfigRequest(boolean force);
    }

    private BeanContext beanContext;
    private DataSource dataSource;
    private AlertDialog dialog;
    private boolean fetched;
    private boolean postponed;

    @Override
    public void setBeanContext(BeanContext beanContext) {
        this.beanContext = beanContext;
    }

    @Override
    public BeanContext getBeanContext() {
        return beanContext;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @param continuation runs once no prompt stands in the way: at once, or after "later"
     * @param isCalledFromActivity true for the check on an activity's start, which reads the stored
     *                             configuration once the app's first check has fetched it; false
     *                             fetches it anew
     */
    public void showUpdateIfNecessary(@Nullable Runnable continuation, boolean isCalledFromActivity) {
        if (dataSource == null) {
            proceed(continuation);
            return;
        }
        // The data source's reducer pings its host on timeouts; any other source is not retried.
        Reducer reducer = dataSource instanceof Reducer ? (Reducer) dataSource : () -> false;
        new Reducer.DeferBuilder<JsonAccessor>()
                .from(reducer)
                .call(new Callback<JsonAccessor>() {
                    @Override
                    public void onSuccess(JsonAccessor config) {
                        if (!showUpdate(config, continuation)) {
                            proceed(continuation);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogHelper.log(RemoteConfigurator.this, LogHelper.WARN, "app configuration not available", throwable);
                        proceed(continuation);
                    }

                    @Override
                    public boolean isObsolete() {
                        return false;
                    }
                })
                .after(dataSource.getRemoteConfigRequest(!isCalledFromActivity || !fetched))
                .build(true);
        fetched = true;
    }

    /**
     * @return true when the prompt shows (or already showed) and took over the continuation
     */
    private boolean showUpdate(@Nullable JsonAccessor config, @Nullable Runnable continuation) {
        String minVersion = config != null ? config.getAsString("update/minVersion") : null;
        String version = Srf.Configuration.getVersionName();
        if (postponed || minVersion == null || version == null || compareVersions(version, minVersion) >= 0) {
            return false;
        }
        if (dialog != null && dialog.isShowing()) {
            return true;
        }
        Context context = beanContext != null ? beanContext.getContext() : null;
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            LogHelper.log(this, LogHelper.WARN, "no activity to show the update prompt - context: {0}", context);
            return false;
        }
        Activity activity = (Activity) context;
        LogHelper.log(this, LogHelper.INFO, "update necessary - version: {0}, minimum: {1}", version, minVersion);

        String laterButton = config.getAsString("update/laterButton");
        String updateButton = config.getAsString("update/updateButton");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(config.getAsString("update/title"))
                .setMessage(config.getAsString("update/text"))
                .setCancelable(false);
        // "update" closes the prompt and opens the store; back without the update, the activity's
        // next start prompts again.
        builder.setPositiveButton(updateButton != null ? updateButton : activity.getString(android.R.string.ok),
                (d, which) -> new OpenGooglePlay(Srf.Configuration.getApplicationId()).launch(activity));
        if (!TextUtils.isEmpty(laterButton)) {
            builder.setNegativeButton(laterButton, (d, which) -> {
                postponed = true;
                proceed(continuation);
            });
        }
        dialog = builder.show();
        return true;
    }

    private void proceed(@Nullable Runnable continuation) {
        if (continuation != null) {
            continuation.run();
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("6.10" is above "6.9"); a missing part
     * counts as 0, a part's non-numeric tail is ignored ("6.5.1-beta" is "6.5.1").
     */
    static int compareVersions(String a, String b) {
        String[] as = a.split("\\.");
        String[] bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            int diff = Integer.compare(versionPart(as, i), versionPart(bs, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int versionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
