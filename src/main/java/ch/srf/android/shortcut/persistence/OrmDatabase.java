/*
 * Holds the shortcut measurement database and answers usage queries over it. Writes go through a
 * single background thread and end with a "ch.srf.android.shortcuts.MANAGE" broadcast. Reads
 * compute time spent per content from linked measurement pairs, and findLongestVisitedMeasurement
 * weights, re-sorts and picks by offset. Query methods assert they are off the main thread.
 */
package ch.srf.android.shortcut.persistence;

import android.content.Intent;

import androidx.annotation.Nullable;

import ch.srf.android.R;
import ch.srf.android.Srf;
import ch.srf.android.core.entity.Entity;
import ch.srf.android.core.helper.GenericRawResultsHelper;
import ch.srf.android.core.helper.LogHelper;
import ch.srf.android.core.persistence.OrmConfig;
import ch.srf.android.core.util.Assertion;
import ch.srf.android.core.util.Functions;
import ch.srf.android.shortcut.entity.Measurement;
import ch.srf.android.shortcut.model.SpentTime;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;

public class OrmDatabase extends ch.srf.android.core.persistence.OrmDatabase<Entity> {

    /**
     * One worker thread runs the queued writes in submission order, so concurrent measure calls
     * never interleave their updates.
     */
    private final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public OrmDatabase() {
        OrmConfig ormConfig = new OrmConfig();
        ormConfig.setDatabaseName("srflib.shortcuts.db");
        ormConfig.setDatabaseVersion(1);
        ormConfig.setConfigFileId(R.raw.srflib_ormlite_eco);
        ormConfig.setContext(Srf.Configuration.getApplication());
        ormConfig.setLifeCycle(new OrmLifecycle());
        super.setOrmConfig(ormConfig);
    }

    /**
     * Offset 0 selects the content with the greatest weighted time.
     */
    public Measurement findLongestVisitedMeasurement(String contentType, @Nullable Map<String, Float> weightMap) {
        return findLongestVisitedMeasurement(contentType, weightMap, 0);
    }

    public Measurement findLongestVisitedMeasurement(String contentType, @Nullable Map<String, Float> weightMap, int offset) {
        Assertion.assertNotInMainThread();
        List<SpentTime> spentTimes = getSpentTimesForMeasurements(contentType);

        if (spentTimes.size() == 0) {
            // no measurement with that contentType available
            return null;
        }
        // Offsets are zero-based: with three distinct contents, offsets 0 to 2 are valid and 3
        // returns null.
        if (offset >= spentTimes.size()) {
            // offset specified is larger than the number of spent times
            LogHelper.log(this, LogHelper.WARN, "Longest visited measurement offset specified is larger than the number of unique contents the user spent time on");
            return null;
        }

        // Weighting can change the order the SQL produced, which is why the list is sorted again
        // below. Take A at 100 with weight 1 and B at 120 with weight 0.75: B becomes 90 and drops
        // behind A.
        if (weightMap != null) {
            applyWeight(spentTimes, weightMap);
        }

        // sort by spentTime, descending; the sort is stable, so equal weighted times keep their order
        Collections.sort(spentTimes, (a, b) -> Float.compare(b.getSpentTime(), a.getSpentTime()));

        // In descending order, offset 0 is the content with the greatest weighted time.
        String contentId = spentTimes.get(offset).getContentId();
        // Looks up a measurement by the winning content id.
        return (Measurement) findSingle(Measurement.class, "contentId", contentId);
    }

    private List<SpentTime> getSpentTimesForMeasurements(String contentType) {
        // The self-join pairs each measurement m1 with every measurement m2 whose m_id points at
        // it. It sums m2.createdAt minus m1.createdAt per content id and name, so m1 at 100 linked
        // to m2 at 160 adds 60.
        return new GenericRawResultsHelper<>(getDao(Measurement.class),
                "SELECT m1.contentId, m1.name, SUM(m2.createdAt - m1.createdAt) AS spentTime " +
                    "FROM measurement m1, measurement m2 " +
                    "WHERE m1.id = m2.m_id AND m1.contentType = ? " +
                    "GROUP BY m1.contentId, m1.name " +
                    "ORDER BY spentTime DESC;",
                (columnNames, resultColumns) ->  new SpentTime(resultColumns[0], resultColumns[1], Float.parseFloat(resultColumns[2])), contentType)
                .execute();
    }

    private void applyWeight(List<SpentTime> spentTimes, Map<String, Float> weightMap) {
        for (SpentTime spentTime : spentTimes) {
            // A name without an entry in the map keeps its time unchanged (factor 1).
            Float factor = Optional.ofNullable(weightMap.get(spentTime.getName())).orElse(1f);
            spentTime.setSpentTime(spentTime.getSpentTime() * factor);
        }
    }

    public long countVisits(String contentType) {
        Assertion.assertNotInMainThread();

        // This counts linked pairs, not rows. A measurement linked to two later measurements
        // counts twice.
        final String query = "SELECT COUNT(*) FROM measurement m1, measurement m2 " +
                "WHERE m1.id = m2.m_id AND m1.contentType = ?;";

        String result = new GenericRawResultsHelper<>(getDao(Measurement.class), query,
                (columnNames, resultColumns) ->  resultColumns[0], contentType).execute().get(0);

        return Long.parseLong(result);
    }

    public void measure(Measurement measurement) {
        Functions.uncheckedException(() -> {
            // measure returns at once and the update runs later on the worker thread. The
            // broadcast is sent only after update, so receivers can see the stored row.
            singleThreadExecutor.submit(() -> {
                update(measurement);
                Intent intent = new Intent("ch.srf.android.shortcuts.MANAGE");
                Srf.Configuration.getApplication().sendBroadcast(intent);
            });
        });
    }

    public void deleteOldMeasurements(int minutes) {
        // With minutes 30 at 12:00, every measurement created before 11:30 is deleted.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, -minutes);
        deleteBefore(Measurement.class, "createdAt", calendar.getTime());
    }

    /**
     * checks Daos mapped in this database
     * @param entityClass will take class of entity and search for Dao
     */
    public void testDao(Class<?> entityClass) {
        // The returned Dao is discarded; only the lookup itself is exercised.
        getDao(entityClass);
    }
}
