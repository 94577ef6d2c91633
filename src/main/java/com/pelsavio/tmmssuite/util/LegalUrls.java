package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.ikb.IkbUrlBuilder;
import com.pelsavio.tmmssuite.service.ServiceConfig;

/**
 * The vendor's legal pages (licence agreement, privacy, data collection) in the device's language,
 * and its help pages opened in the browser.
 */
public class LegalUrls {

	private static String page(Context context, String name) {
		return ServiceConfig.url("/legal/" + name + "?locale="
				+ LocaleUtil.resolveLocale(context.getResources().getConfiguration().locale.toString()));
	}

	public static String getEulaUrl(Context context) { return page(context, "eula"); }

	public static String getPrivacyUrl(Context context) { return page(context, "privacy"); }

	public static String getGdprDataUrl(Context context) { return page(context, "gdpr-data"); }

	public static String getDataCollectionUrl(Context context) { return page(context, "data-collection"); }

	public static String getPartnerDataCollectionUrl(Context context) { return page(context, "partner-data-collection"); }

	public static String getPgmUrl(Context context) { return page(context, "pgm"); }

	// The help page of a topic for an edition ("Full").
	public static void openLinkWithType(Context context, String type, String topic) {
		ViewUtil.openInBrowser(context, IkbUrlBuilder.buildIkbUrl(context, type, topic));
	}

	public static void openUrl(Context context, String type, String topic) { openLinkWithType(context, type, topic); }

	public static void openLink(Context context, String topic) { openLinkWithType(context, "Full", topic); }
}
