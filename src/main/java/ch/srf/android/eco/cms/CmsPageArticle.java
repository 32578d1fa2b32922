package ch.srf.android.eco.cms;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.srf.android.Srf;
import ch.srf.android.core.util.Environment;

/**
 * The web page of a CMS article, addressed by its id on the CMS host of the current environment.
 */
public class CmsPageArticle {

	private final String id;

	public CmsPageArticle(@Nullable String id) {
		this.id = id;
	}

	public static CmsPageArticle valueOf(@Nullable String id) {
		return new CmsPageArticle(id);
	}

	@Nullable
	public String getId() {
		return id;
	}

	/**
	 * For example https://www.broadcaster.example/article/123/webview for id 123. Without an id
	 * there is no page, so null.
	 */
	@Nullable
	public String getUrl() {
		if (id == null || id.isEmpty()) {
			return null;
		}
		return "https://" + Srf.Configuration.getCmsHost().valueOf(Environment.get()) + "/article/" + id + "/webview";
	}

	@NonNull
	@Override
	public String toString() {
		return String.valueOf(getUrl());
	}
}
