/*
 * Maps integer weather codes to a description, an icon resource name and a drawable, using a CSV
 * asset that is parsed lazily. setContext and setAssetFile must be called before any lookup or
 * load(), because parsing opens the asset through the context. Each lookup calls checkLoaded
 * first, which fills a map keyed by code once; load() only triggers that parse early. Codes that
 * are not in the file give null.
 */
package ch.srf.android.newsapp.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ch.srf.android.core.helper.ResourceHelper;
import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.core.util.ContextUtil;
import ch.srf.android.core.util.Functions;
import ch.srf.android.core.util.StringUtils;

import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeteoMapper implements ContextAware {
    /**
     * Column indexes in each CSV row: the code is at 0, the icon name at 3 and the description at
     * 4; other columns are ignored.
     */
    private static final int FIELD_VALUE = 0;
    private static final int FIELD_NAME = 3;
    private static final int FIELD_DESCRIPTION = 4;
    /**
     * The {0} placeholder is filled with the row's name column to form the drawable resource name.
     */
    private static final String ICON_PATTERN = "weather_symbol_{0}";
    private Context context;
    private String assetFile;
    private Map<Integer, Entry> mapping = new HashMap<>();
    /**
     * Set only after every row is parsed, so a failed load runs again on the next call; entries
     * added before the failure stay in the map.
     */
    private boolean loaded;

    public void setAssetFile(String assetFile) {
        this.assetFile = assetFile;
    }

    public String getDescription(int value) {
        checkLoaded();
        Entry entry = mapping.get(value);
        return entry != null ? entry.getDescription() : null;
    }

    public String getFileName(int value) {
        checkLoaded();
        Entry entry = mapping.get(value);
        if (entry != null) {
            return StringUtils.format(ICON_PATTERN, entry.getName());
        }

        return null;
    }

    public Drawable getDrawable(int value) {
        checkLoaded();
        String fileName = getFileName(value);
        if (fileName != null) {
            ResourceHelper resourceHelper = ContextUtil.getResourceHelper(getContext());
            // Any exception from the lookup goes through Functions.uncheckedException with a
            // message that names the resource.
            return Functions.uncheckedException(() -> resourceHelper.getDrawable(fileName), "resource not found for name: " + fileName);
        }

        return null;
    }

    public void load() {
        checkLoaded();
    }

    private void checkLoaded() {
        if (loaded) return;
        Functions.checkedException(() -> {
            CsvReader reader = new CsvReader();
            // The first CSV line is treated as a header and not read as data.
            reader.setContainsHeader(true);
            List<CsvRow> rows;
            // All rows are read into memory before the stream is closed by try-with-resources.
            try (InputStreamReader in = new InputStreamReader(getContext().getAssets().open(assetFile))) {
                rows = reader.read(in).getRows();
            }
            for (CsvRow row : rows) {
                // A non-numeric code aborts the load. When a code appears twice, the later row
                // replaces the earlier one.
                int key = Integer.parseInt(row.getField(FIELD_VALUE));
                mapping.put(key, new Entry(key, row.getField(FIELD_NAME), row.getField(FIELD_DESCRIPTION)));
            }
            loaded = true;
            return null;
        }, "try to load meteo mapping " + assetFile);
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * One parsed CSV row, fixed once built; its package-private constructor is called only by the
     * mapper in this code.
     */
    public static class Entry {
        private int value;
        private String name;
        private String description;

        Entry(int value, String name, String description) {
            this.value = value;
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
