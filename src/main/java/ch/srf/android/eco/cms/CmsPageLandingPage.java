package ch.srf.android.eco.cms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Environment;

/**
 * The web page of a CMS landing page, addressed by its id on the CMS host of the current
 * environment.
 */
public class CmsPageLandingPage {

	private final String id;

	public CmsPageLandingPage(@Nullable String id) {
		this.id = id;
	}

	public static CmsPageLandingPage valueOf(@Nullable String id) {
		return new CmsPageLandingPage(id);
	}

	@Nullable
	public String getId() {
		return id;
	}

	/**
	 * For example https://www.broadcaster.example/landingpage/1646/webview for id 1646. Without an
	 * id there is no page, so null.
	 */
	@Nullable
	public String getUrl() {
		if (id == null || id.isEmpty()) {
			return null;
		}
		return "https://" + Srf.Configuration.getCmsHost().valueOf(Environment.get()) + "/landingpage/" + id + "/webview";
	}

	@NonNull
	@Override
	public String toString() {
		return String.valueOf(getUrl());
	}
}
