/*
 * Keeps performance reports in a concurrent in-memory set until they can be sent. It then sends
 * each report through the report service and removes the ones the server accepted. Reports that
 * fail stay in the set for a later process call.
 */
package ch.srg.srgmediaplayer.srganalytics.local;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import ch.srg.srgmediaplayer.srganalytics.PerformanceReport;
import ch.srg.srgmediaplayer.srganalytics.PerformanceReportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Local performance reporting, keeps reports until they can be sent.
 */

public class LocalPerformanceReporter {

	private final PerformanceReportService performanceReportService;
	/**
	 * A set backed by ConcurrentHashMap, so store, unStore and process can run on different
	 * threads. Equal reports are kept only once, and store then returns false.
	 */
	private final Set<PerformanceReport> performanceReportSet = Collections.newSetFromMap(new ConcurrentHashMap<PerformanceReport, Boolean>());

	public LocalPerformanceReporter(@NonNull Context applicationContext, @NonNull PerformanceReportService performanceReportService) {
		this.performanceReportService = performanceReportService;
	}

	public boolean store(@NonNull PerformanceReport performanceReport) {
		return performanceReportSet.add(performanceReport);
	}

	public boolean unStore(@NonNull PerformanceReport performanceReport) {
		return performanceReportSet.remove(performanceReport);
	}

	public void process() {

		// Takes a snapshot first, so the loop is not affected by concurrent store or unStore
		// calls.
		List<PerformanceReport> toProcess = new ArrayList<>(performanceReportSet);

		try {
			for (PerformanceReport report : toProcess) {
				// execute() blocks on the network, so process must run off the main thread. A
				// non-successful response leaves the report queued.
				if (performanceReportService.sendPerformance(report).execute().isSuccessful()) {
					Log.d("LocalReporter", "Successfully sent local report for " + report.urn);
					unStore(report);
				}
			}
		}
		catch (IOException e) {
			// A single IOException ends the loop, and the remaining reports wait for the next
			// call.
			Log.w("LocalReporter", "Cannot process report", e);
		}
	}

	public boolean hasPendingReports() {
		return !performanceReportSet.isEmpty();
	}

}
