/*
 * A menu item that points at a URL built from the base URL of the TvpReducer that BeanConfig
 * returns for the item's context, followed by an optional action segment and an optional arg
 * segment. matchUrl compares paths case-insensitively to decide whether a given URL belongs to
 * this item. getUrl and matchUrl both read the context to look up the reducer, so setContext comes
 * first.
 */
package ch.srf.android.newsapp.menu;

import android.content.Context;
import android.net.Uri;

import ch.srf.android.core.intf.aware.ContextAware;
import ch.srf.android.newsapp.BeanConfig;
import ch.srf.android.newsapp.reducer.TvpReducer;

import java.util.Objects;

public class TvpMenuItem extends MenuItem implements ContextAware {

	private Context context;
	private String arg;
	private String action;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getArg() {
		return arg;
	}

	public void setArg(String arg) {
		this.arg = arg;
	}

	/**
	 * Null parts are skipped together with their slash: for base B, action "a" and arg "b", the
	 * result is "B/a/b" when withArg is true and "B/a" when it is false.
	 */
	public String getUrl(boolean withArg) {
		TvpReducer tvpReducer = BeanConfig.getTvpReducer(getContext());
		StringBuffer buffer = new StringBuffer();
		buffer.append(tvpReducer.getTvpUrl());
		if (getAction() != null) {
			buffer.append("/");
			buffer.append(getAction());
		}
		if (withArg && getArg() != null) {
			buffer.append("/");
			buffer.append(getArg());
		}
		return buffer.toString();
	}

	/**
	 * Only the lowercased paths are compared. When the item's path equals the base path, an exact
	 * match is required, so a root item does not match every page. Otherwise any URL whose path
	 * contains the item's path matches; for example, the item path /x/news matches /x/news/7.
	 */
	public boolean matchUrl(String url, boolean withArg) {
		Uri base = Uri.parse(BeanConfig.getTvpReducer(getContext()).getTvpUrl());
		Uri itemUrl = Uri.parse(getUrl(withArg));
		Uri uri = Uri.parse(url);
		String testBase = base.getPath().toLowerCase();
		String testItemUrl = itemUrl.getPath().toLowerCase();
		String testUri =  uri.getPath().toLowerCase();
		if (testBase.equals(testItemUrl)) {
			return testUri.equals(testItemUrl);
		}
		return testUri.indexOf(testItemUrl) != -1;
	}

	@Override
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public int hashCode() {
		// Extends the base hash with action and arg, to match equals.
		return Objects.hash(super.hashCode(), getAction(), getArg());
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = super.equals(obj);
		if (result) {
			// The cast holds because super.equals has already required the exact same class.
			TvpMenuItem rhs = (TvpMenuItem) obj;
			result = Objects.equals(getAction(), rhs.getAction()) && Objects.equals(getArg(), rhs.getArg());
		}
		return result;
	}
}
