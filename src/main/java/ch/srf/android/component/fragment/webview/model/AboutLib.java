package ch.srf.android.component.fragment.webview.model;

import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Functions;

import java.lang.reflect.Field;
import java.util.Objects;

/**
 * Each instance holds a library name and the reflected field of its string resource.
 */
public class AboutLib {

    /**
     * Every constant's constructor runs the reflective lookup, so all lookups happen when AboutLib
     * is first initialized rather than when a constant is read.
     */
    public static final AboutLib APACHE_COMMONS_IO = new AboutLib("define_int_commonsio", "commonsio");
    public static final AboutLib APACHE_COMMONS_LANG3 = new AboutLib("define_int_commonslang3", "commonslang3");
    public static final AboutLib APACHE_COMMONS_COLLECTION = new AboutLib("define_int_commonscollection", "commonscollection");
    public static final AboutLib ANDROIDX = new AboutLib("define_int_androidx", "androidx");
    public static final AboutLib GOOGLE_APPCOMPAT_V7 = new AboutLib("define_int_appcompat_v7", "appcompat_v7");
    public static final AboutLib GOOGLE_SUPPORT_V4 = new AboutLib("define_int_support_v4", "support_v4");
    public static final AboutLib GOOGLE_SUPPORT_LIBS = new AboutLib("define_int_SupportLibrary", "SupportLibrary");
    public static final AboutLib GOOGLE_GOOGLEPLAYSERVICES = new AboutLib("define_int_GooglePlayServices", "GooglePlayServices");
    public static final AboutLib GOOGLE_GSON = new AboutLib("define_int_gson", "gson");
    public static final AboutLib GOOGLE_GUAVA = new AboutLib("define_int_guava", "guava");
    public static final AboutLib GOOGLE_DAGGER2 = new AboutLib("define_int_Dagger2", "Dagger2");
    public static final AboutLib GOOGLE_FLEXBOX = new AboutLib("define_int_flexbox", "flexbox");
    public static final AboutLib REACTIVEX_ANDROID = new AboutLib("define_int_rxandroid", "rxandroid");
    public static final AboutLib REACTIVEX_JAVA = new AboutLib("define_int_rxjava", "rxjava");
    public static final AboutLib FACEBOOK_FACEBOOK_SDK = new AboutLib("define_int_Facebook", "Facebook");
    public static final AboutLib FACEBOOK_SHIMMER = new AboutLib("define_int_fbshimmer", "fbshimmer");
    public static final AboutLib SQUARE_RETROFIT = new AboutLib("define_int_Retrofit", "Retrofit");
    public static final AboutLib SQUARE_OKHTTP = new AboutLib("define_int_OkHttp", "OkHttp");
    public static final AboutLib SRG_MEDIAPLAYER = new AboutLib("define_int_srgmediaplayer", "srgmediaplayer");
    public static final AboutLib MPENZ_ABOUT_LIBRARIES = new AboutLib("define_AboutLibraries", "AboutLibraries");
    public static final AboutLib MPENZ_FAST_ADAPTER = new AboutLib("define_fastadapter", "fastadapter");
    public static final AboutLib FABRIC_CRASHLYTICS = new AboutLib("define_int_Crashlytics", "Crashlytics");
    public static final AboutLib J256_ORMLITE = new AboutLib("define_int_ormliteandroid", "ormliteandroid");
    public static final AboutLib STREAMSUPPORT_STREAMSUPPORT = new AboutLib("define_int_streamsupport", "streamsupport");
    public static final AboutLib READYSTATESOFTWARE_SYSTEMBARTINT = new AboutLib("define_int_systembartint", "systembartint");
    public static final AboutLib URBANAIRSHIP_URBANAIRSHIP_SDK = new AboutLib("define_int_airship", "urbanairship");
    public static final AboutLib FLORENT37_VIEWTOOLTIP = new AboutLib("define_int_viewtooltip", "viewtooltip");
    public static final AboutLib HANNESDORFMANN_ADAPTERDELEGATES = new AboutLib("define_int_adapterdelegates", "adapterdelegates");
    public static final AboutLib ISJWZH_MATERIALLOADINGPROGRESSBAR = new AboutLib("define_int_materialloadingprogressbar", "materialloadingprogressbar");
    public static final AboutLib JODA_JODATIME = new AboutLib("define_int_jodaTime", "jodaTime");
    public static final AboutLib HDODENHOF_CIRCLEIMAGEVIEW = new AboutLib("define_int_circleimageview", "circleimageview");
    public static final AboutLib OGACLEJAPAN_SMARTTABLAYOUT = new AboutLib("define_int_smarttablayout", "smarttablayout");
    public static final AboutLib WHARTON_BUTTERKNIFE = new AboutLib("define_int_Butterknife", "Butterknife");
    public static final AboutLib WHARTON_PROCESSPHOENIX = new AboutLib("define_int_ProcessPhoenix", "ProcessPhoenix");
    public static final AboutLib GRANDCENDRIX_THIRTYINCH = new AboutLib("define_int_thirtyinch", "thirtyinch");

    private String libraryName;
    /**
     * Stays null when Srf.R_2 has no nested class named "string".
     */
    private Field resourceField;

    public AboutLib(String fieldName, String libraryName) {
        this.libraryName = libraryName;
        // The lookup runs once per instance, at construction, and its result is cached here.
        this.resourceField = determineField(fieldName);
    }

    public String getLibraryName() {
        return libraryName;
    }

    /**
     * Callers get the Field object itself, not its value, and must handle null.
     */
    public Field getResourceField() {
        return resourceField;
    }

    /**
     * Searches the public member classes of Srf.R_2 for one whose simple name is "string" and
     * returns its public field with the given name. Any reflection exception is passed to
     * Functions.uncheckedException together with a message naming the field.
     */
    private Field determineField(String fieldName) {
        return Functions.uncheckedException(() -> {
            for (Class<?> clazz : Srf.R_2.getClasses()) {
                // Only the simple name is compared, so the first nested class called "string"
                // wins.
                if ("string".equals(clazz.getSimpleName())) {
                    // Class.getField throws NoSuchFieldException when the name is absent, and that
                    // exception leaves the lambda.
                    return clazz.getField(fieldName);
                }
            }
            // Reached only when no nested "string" class exists.
            return null;
        }, "retrieve class field: " + fieldName);
    }

    @Override
    public int hashCode() {
        // Uses the same two values as equals, so equal instances hash alike. Field has its own
        // equals and hashCode, based on declaring class, name and type.
        return Objects.hash(libraryName, resourceField);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison: an instance of a subclass never equals an AboutLib, even with
        // the same values.
        if (obj.getClass() != getClass()) {
            return false;
        }
        AboutLib other = (AboutLib)obj;
        // Two separately built instances with the same name and the same resolved field are equal,
        // and so are two whose fields are both null.
        return Objects.equals(libraryName, other.libraryName)
                && Objects.equals(resourceField, other.resourceField);
    }

}
