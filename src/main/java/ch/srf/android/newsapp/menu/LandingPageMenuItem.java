package ch.srf.android.newsapp.menu;

/**
 * A menu item that stands for a landing page of the app configuration: its id names the page and
 * its url is the page's address. The bottom navigation and the drawer use it without id and url.
 */
public class LandingPageMenuItem extends MenuItem {

	private String id;
	private String url;
	private boolean showAsLogo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The app configuration marks the node whose tab shows the logo instead of its title.
	 */
	public void setShowAsLogo(boolean showAsLogo) {
		this.showAsLogo = showAsLogo;
	}
}
