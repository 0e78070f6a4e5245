/*
 * Opens the store page given by the Market235558_sublink string, choosing Amazon, an alternative
 * store or the Play Store through MarketLinks, each opened with an app link and a web link.
 */
package com.evlanex.kicauburungcendetpikat;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens the configured store link in the matching market app, falling back to a browser link.
 *
 */
public class Market235558 {
	public void runIntent(Context c) {
		String link = c.getApplicationContext().getResources()
				.getString(R.string.Market235558_sublink);

		if (MarketLinks.isAmazon()) {
                        // Attempt to get the package name from the link
			String pkgName = MarketLinks.extractPackageName(link);

			// With no package name there is nothing to open, so a toast is shown instead.
			if (pkgName.length() > 0) {
				MarketLinks.openLink(c, "amzn://apps/" + pkgName,
						"http://www.amazon.com/gp/mas/dl/" + pkgName);
			} else {
				Toast.makeText(
						c,
						R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT)
						.show();
			}
		} else if (MarketLinks.isAlternativeStore()) {
			String storeLink = MarketLinks.getAlternativeStoreLink(c, link);
			// A null or empty store link opens nothing and shows no message.
			if (storeLink != null && !storeLink.equals("")) {
				MarketLinks.openLink(c, storeLink, storeLink);
			}
		} else {
			String webLink;
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webLink = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				webLink = "https://play.google.com/store/apps/" + link;
			} else {
				webLink = "http://play.google.com/store/" + link;
			}

			MarketLinks.openLink(c, "market://" + link, webLink);
		}
	}
}
