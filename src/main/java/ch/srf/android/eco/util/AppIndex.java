/*
 * Looks up one package through PackageManager and snapshots its label, version, launch intent and
 * launch-activity icon into an Entry. An unknown package leaves the entry null and logs it at info
 * level. An installed package without a launch intent or activities yields an Entry whose fields
 * are all null.
 */
package ch.srf.android.eco.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import ch.srf.android.core.helper.LogHelper;

import java.util.Date;
import java.util.Objects;

public class AppIndex {
	private Entry entry;

	public static class Entry {
		private Drawable icon;
		private Intent intent;
		private Date lastUpdated;
		private String name;
		private String packageId;
		private Integer versionCode;
		private String versionName;

		/**
		 * NameNotFoundException from getPackageInfo propagates to AppIndex, which turns it into a
		 * null entry.
		 */
		Entry(Context context, String packageId) throws PackageManager.NameNotFoundException {
			PackageManager packageManager = context.getPackageManager();

			PackageInfo packageInfo = packageManager.getPackageInfo(packageId, PackageManager.GET_ACTIVITIES);
			Intent launchIntent = packageManager.getLaunchIntentForPackage(packageInfo.packageName);

			// A package with, for example, only services and no launcher activity fails this
			// check, so every getter of the resulting Entry returns null.
			if (launchIntent != null && packageInfo.activities != null && packageInfo.activities.length > 0) {
				this.name = String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo));
				this.packageId = packageInfo.packageName;
				this.versionName = packageInfo.versionName;
				this.versionCode = packageInfo.versionCode;
				this.icon = packageManager.getActivityIcon(launchIntent);
				this.intent = launchIntent;
			}
		}

		public Drawable getIcon() {
			return icon;
		}

		public Date getLastUpdated() {
			return lastUpdated;
		}

		public String getName() {
			return name;
		}

		public String getPackageId() {
			return packageId;
		}

		public Integer getVersionCode() {
			return versionCode;
		}

		public String getVersionName() {
			return versionName;
		}

		public Intent getIntent() {
			return intent;
		}

		@Override
		public int hashCode() {
			// Icon and intent are excluded here and in equals. Two entries are equal when label,
			// package and version data match.
			return Objects.hash(this.getLastUpdated(), this.getName(), this.getPackageId(), this.getVersionCode(), this.getVersionName());
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			} else if (obj.getClass() != this.getClass()) {
				return false;
			} else if (this == obj) {
				return true;
			} else {
				Entry entry = (Entry) obj;
				return Objects.equals(this.getLastUpdated(), entry.getLastUpdated()) && Objects.equals(this.getName(), entry.getName()) && Objects.equals(this.getPackageId(), entry.getPackageId()) && Objects.equals(this.getVersionCode(), entry.getVersionCode()) && Objects.equals(this.getVersionName(), entry.getVersionName());
			}
		}
	}

	public AppIndex(Context context, String packageId) {
		try {
			this.entry = new Entry(context, packageId);
		} catch (PackageManager.NameNotFoundException e) {
			LogHelper.log(AppIndex.class, LogHelper.INFO, "package not found - package: {0}", packageId);
		}
	}

	/**
	 * The result is null when the package was not found.
	 */
	public Entry getEntry() {
		return entry;
	}
}
