/*
 * Menu item that also carries an ExternalApp, kept through a plain setter and getter.
 */
package ch.srf.android.newsapp.menu;

import ch.srf.android.eco.entity.ExternalApp;

public class AppMenuItem extends MenuItem {
	private ExternalApp externalApp;

	public void setExternalApp(ExternalApp externalApp) {
		this.externalApp = externalApp;
	}

	public ExternalApp getExternalApp() {
		return externalApp;
	}
}
