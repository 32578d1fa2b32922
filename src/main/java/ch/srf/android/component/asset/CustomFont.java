/*
 * Loads a Typeface from an asset path or a raw resource and keeps it in a process-wide map keyed
 * by font name. An asset path is tried before a resource id. A raw resource is first copied to the
 * file cache/fonts/<name>, and the Typeface is built from that file. On API 26 and later,
 * Typeface.Builder also applies the optional Variant as font variation settings; earlier versions
 * ignore the variant.
 */
package ch.srf.android.component.asset;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.util.ArrayUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class CustomFont {

    /**
     * Keyed only by name, so two instances with the same name but different variants share
     * whichever Typeface was cached first.
     */
    private static final Map<String, Typeface> typefaces;

    static {
        typefaces = new HashMap<>();
    }

    private String name;

    private String path;

    @RawRes
    private int resId;

    private Variant variant;

    public CustomFont() {
    }

    public CustomFont(String name, @RawRes int resId) {
        this.name = name;
        this.resId = resId;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getResId() {
        return resId;
    }

    /**
     * A font loaded from a path is cached even if it comes back null, but a raw font only when it
     * is non-null. With no path and resId 0 nothing loads and the result is whatever the map
     * holds, usually null.
     */
    public Typeface getTypeface(Context context) {
        if (null == typefaces.get(getName())) {
            if (null != getPath()) {
                typefaces.put(getName(), createTypeface(context, null));
            } else if (0 != getResId()) {
                Typeface typeface = loadTypefaceFromRaw(context);
                if (null != typeface) {
                    typefaces.put(getName(), typeface);
                }
            }
        }
        return typefaces.get(getName());
    }

    @NonNull
    @Override
    public String toString() {
        // Prints name:path when a path is set, else name:resId.
        return name + ":" + (null != path ? path : resId);
    }

    /**
     * Returns false when the file is missing as well as when deleting it fails.
     */
    public boolean deleteCacheFontFile(Context context) {
        boolean ok = false;
        String fontFilePath = getCacheFile(context);
        File file = new File(fontFilePath);
        if (file.exists()) {
            ok = file.delete();
            if (!ok && LogHelper.isEnabled(LogHelper.WARN)) {
                LogHelper.log(this, LogHelper.WARN, "failed to delete cached font file: {0}", fontFilePath);
            }
        }
        return ok;
    }

    /**
     * An existing file is returned unchanged without copying again. It returns null only when the
     * cache folder cannot be created; after a copy error, the error is logged and the file object
     * is still returned.
     */
    public File createTempFontFile(Context context) {
        String folder = getCacheFolder(context);
        String path = getCacheFile(context);
        File tempFile = new File(path);
        if (!tempFile.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                File cacheFolder = new File(folder);
                if (!cacheFolder.exists() && !cacheFolder.mkdirs()) {
                    return null;
                }
                is = context.getResources().openRawResource(getResId());
                os = new BufferedOutputStream(new FileOutputStream(path));
                byte[] data = new byte[8192];
                int count;
                // read returns -1 at end of stream; copies in 8192-byte chunks.
                while ((count = is.read(data)) > 0) {
                    os.write(data, 0, count);
                }
                // Closing inside the try lets a flush failure reach the catch; the finally then
                // closes both streams again.
                os.close();
            } catch (Exception e) {
                LogHelper.log(this, LogHelper.ERROR, "load font from raw", e);
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        LogHelper.log(this, LogHelper.ERROR, "close input stream", e);
                    }
                }
                if (null != os) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        LogHelper.log(this, LogHelper.ERROR, "close output stream", e);
                    }
                }
            }
        }
        return tempFile;
    }

    private String getCacheFile(Context context) {
        return getCacheFolder(context) + "/" + getName();
    }

    private String getCacheFolder(Context context) {
        return context.getCacheDir() + "/fonts";
    }

    private Typeface loadTypefaceFromRaw(Context context) {
        File tempFile = createTempFontFile(context);
        // Only logs here; createTypeface gets the null and falls back to the asset path.
        if (null == tempFile && LogHelper.isEnabled(LogHelper.WARN)) {
            LogHelper.log(this, LogHelper.WARN, "failed to create font temp file for custom font: {0}", this);
        }
        return createTypeface(context, tempFile);
    }

    private Typeface createTypeface(@NonNull Context context, @Nullable File file) {
        // Typeface.Builder exists only from API 26 on, so variation settings apply only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Typeface.Builder builder;
            if (null != file) {
                builder = new Typeface.Builder(file);
            } else {
                builder = new Typeface.Builder(context.getAssets(), getPath());
            }
            if (null != variant) {
                builder.setFontVariationSettings(variant.toString());
            }
            return builder.build();
        } else {
            return null != file ? Typeface.createFromFile(file) : Typeface.createFromAsset(context.getAssets(), getPath());
        }
    }

    /**
     * Turns the weight, width, slant and optical size axes into a font variation settings string.
     * Zero fields are left out, for example WEIGHT_700 gives "'wght' 700", and weight 400 with
     * width 100 gives "'wght' 400, 'wdth' 100".
     */
    public static class Variant {
        /**
         * Shared static instances; setWeight is public, so changing one changes it for every user.
         */
        public static final Variant WEIGHT_300 = new Variant();
        public static final Variant WEIGHT_400 = new Variant();
        public static final Variant WEIGHT_500 = new Variant();
        public static final Variant WEIGHT_700 = new Variant();
        public static final Variant WEIGHT_900 = new Variant();

        static {
            WEIGHT_300.setWeight(300);
            WEIGHT_400.setWeight(400);
            WEIGHT_500.setWeight(500);
            WEIGHT_700.setWeight(700);
            WEIGHT_900.setWeight(900);
        }

        int weight;
        int width;
        int slant;
        int opticalSize;

        public void setWeight(int weight) {
            this.weight = weight;
        }

        @NonNull
        @Override
        public String toString() {
            String[] s = new String[0];
            if (0 != weight) {
                s = ArrayUtils.merge(s, new String[]{"'wght' " + weight});
            }
            if (0 != width) {
                s = ArrayUtils.merge(s, new String[]{"'wdth' " + width});
            }
            if (0 != slant) {
                s = ArrayUtils.merge(s, new String[]{"'slnt' " + slant});
            }
            if (0 != opticalSize) {
                s = ArrayUtils.merge(s, new String[]{"'opsz' " + opticalSize});
            }
            return ArrayUtils.join(", ", s);
        }
    }
}
