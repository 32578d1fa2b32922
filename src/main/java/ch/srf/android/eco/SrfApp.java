package ch.srf.android.eco;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Environment;
import ch.srf.android.eco.entity.ExternalApp;
import ch.srf.android.eco.util.AppIndex;
import ch.srf.android.eco.util.PackageId;

import java.text.MessageFormat;
import java.util.Objects;

/**
 * One SRF app, identified by package ids per environment plus a URI scheme, together with its
 * installation lookups.
 */
public class SrfApp {

    /**
     * Arguments are the prod, stage and test package ids, then the scheme. METEO gives only prod
     * and scheme.
     */
    public static final PackageId SPORT = new PackageId("ch.srf.sport", "ch.srf.sport.stage", "ch.srf.sport.dev", "srfsport");
    public static final PackageId NEWS = new PackageId("ch.srf.mobile", "ch.srf.android.newsapp.stage", "ch.srf.android.newsapp.dev", "srf");
    public static final PackageId METEO = new PackageId("ch.srf.meteo", "srfmeteo");

    private PackageId packageId;
    private AppIndex appIndex;
    private AppIndex appIndexDefault;
    private AppIndex appIndexDebug;
    private boolean isProduction;


    /**
     * Gets the app for the given uri.
     * @param uri the uri.
     * @param context the context
     * @return app for the given uri
     */
    @Nullable
    public static SrfApp forUri(@NonNull String uri, @NonNull Context context) {
        SrfApp[] apps = new SrfApp[]{getNewsApp(context), getSportApp(context), getMeteoApp(context)};
        for (SrfApp app : apps) {
            if (app.isSchemaUri(uri)) {
                return app;
            }
        }
        return null;
    }

    /**
     * Gets all app variants to the given app.
     * @param current the current app
     * @param context the context
     * @return all app variants
     */
    @NonNull
    public static SrfApp[] getVariants(@NonNull SrfApp current, @NonNull Context context) {
        // One copy per environment. All use the two-argument constructor, so isProduction() is
        // true for each.
        return new SrfApp[]{
                new SrfApp(new PackageId(current.packageId.prod, current.packageId.stage, current.packageId.test, current.packageId.schema, Environment.Prod), context),
                new SrfApp(new PackageId(current.packageId.prod, current.packageId.stage, current.packageId.test, current.packageId.schema, Environment.Stage), context),
                new SrfApp(new PackageId(current.packageId.prod, current.packageId.stage, current.packageId.test, current.packageId.schema, Environment.Test), context)
        };
    }

    /**
     * Any variant installed?
     * @param current the current app.
     * @param context the context
     * @return True if any variant is installed, otherwise false
     */
    public static boolean isAnyVariantInstalled(@NonNull SrfApp current, @NonNull Context context) {
        for (SrfApp app : getVariants(current, context)) {
            if (app.isInstalled()) return true;
        }
        return false;
    }

    /**
     * Gets current app based on package ID.
     * @return Current app.
     */
    @Nullable
    public static SrfApp getCurrent() {
        // Production needs an exact id match. Stage and test match by prefix, so suffixed ids
        // count too. SPORT is tried before NEWS and METEO.
        String id = Srf.Configuration.getApplicationId();
        for (PackageId app : new PackageId[]{SPORT, NEWS, METEO}) {
            boolean isProduction = id.equals(app.prod);
            if (isProduction
                    || id.startsWith(app.stage)
                    || id.startsWith(app.test)) {
                return new SrfApp(app, Srf.Configuration.getApplication(), isProduction);
            }
        }
        return null;
    }

    public static SrfApp forExternalApp(ExternalApp app, Context context) {
        SrfApp[] apps = new SrfApp[]{getNewsApp(context), getSportApp(context), getMeteoApp(context)};
        for (SrfApp _app : apps) {
            // Only the production package id is compared.
            if (_app.packageId.prod.equals(app.getPackageId())) {
                return _app;
            }
        }
        return new SrfApp(new PackageId(app.getPackageId(), Objects.requireNonNull(Uri.parse(app.getScheme()).getScheme())), context);
    }

    /**
     * Gets the app for sport.
     * @return Sport app.
     */
    public static SrfApp getSportApp(Context context) {
        return new SrfApp(SPORT, context);
    }

    /**
     * Gets the app for news.
     * @return News app.
     */
    public static SrfApp getNewsApp(Context context) {
        return new SrfApp(NEWS, context);
    }

    /**
     * Gets the app for meteo.
     * @return Meteo app.
     */
    public static SrfApp getMeteoApp(Context context) {
        return new SrfApp(METEO, context);
    }

    /**
     * SRF App
     * @param packageId     package ID
     * @param context       the context
     */
    private SrfApp(@NonNull PackageId packageId, Context context) {
        // Apps built this way always report isProduction() as true.
        this(packageId, context, true);
    }

    /**
     * SRF App
     * @param packageId     package ID
     * @param context       the context
     * @param isProduction  whether it's a production app
     */
    private SrfApp(@NonNull PackageId packageId, Context context, boolean isProduction) {
        this.packageId = packageId;
        // Three lookups: the package id's string form, the prod id, and the string form with
        // ".debug" appended.
        this.appIndex = new AppIndex(context, String.valueOf(packageId));
        this.appIndexDefault = new AppIndex(context, packageId.prod);
        this.appIndexDebug = new AppIndex(context, MessageFormat.format("{0}.{1}", String.valueOf(packageId), "debug"));
        this.isProduction = isProduction;
    }

    /**
     * Is the app installed (variant, debug or default build)?
     * @return True if installed, otherwise false.
     */
    public boolean isInstalled() {
        return appIndex.getEntry() != null
                || appIndexDebug.getEntry() != null
                || appIndexDefault.getEntry() != null;
    }

    /**
     * Is it a production app.
     * @return True if it's a production app, otherwise false.
     */
    public boolean isProduction() {
        return isProduction;
    }

    /**
     * Is the app the application of the given uri?
     * @param uri the uri.
     * @return True when it is, otherwise false.
     */
    public boolean isSchemaUri(@NonNull String uri) {
        return isSchemaUri(Uri.parse(uri));
    }

    /**
     * Is the app the application of the given uri?
     * @param uri the uri.
     * @return True when it is, otherwise false.
     */
    public boolean isSchemaUri(@NonNull Uri uri) {
        // A Uri without a scheme yields false, since equals is called on the stored schema.
        return packageId.schema.equals(uri.getScheme());
    }

    /**
     * Gets the launch intent for the given app.
     * @return launch intent.
     */
    @Nullable
    public Intent getIntent() {
        // Same precedence as isInstalled: variant first, then debug, then default build.
        return appIndex.getEntry() != null
                ? appIndex.getEntry().getIntent()
                : appIndexDebug.getEntry() != null
                ? appIndexDebug.getEntry().getIntent()
                : appIndexDefault.getEntry() != null
                ? appIndexDefault.getEntry().getIntent()
                : null;
    }

}
