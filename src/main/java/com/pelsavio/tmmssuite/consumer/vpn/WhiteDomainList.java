/*
 * Holds the white domain set loaded from the bundled asset white_domain.ptn, with each line passed
 * through CipherUtil.transform, and matches domains or any of their parent suffixes against it.
 * VpnUrlChecker calls refresh on creation and isWhiteDomain inside checkUrl.
 */
package com.pelsavio.tmmssuite.consumer.vpn;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.encrypt.CipherUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashSet;

public class WhiteDomainList {

	private static HashSet<String> whiteDomains;

	public synchronized static void refresh() {
		loadWhiteDomains();
	}

	public synchronized static boolean isWhiteDomain(String domain) {
		// With no list loaded, every domain returns false, vendor domains included.
		if(whiteDomains == null || whiteDomains.size() == 0 || TextUtils.isEmpty(domain)) {
			return false;
		}

		if(domain.endsWith(".vendor.example") || domain.contains(".vendor.example.")) {
			return true;
		}

		if(whiteDomains.contains(domain)) {
			return true;
		}

		// Strips one leading label per pass, so "a.b.example.com" tries "b.example.com", then
		// "example.com", then "com".
		int next = 0;
		while((next = domain.indexOf(".")) >= 0) {
			domain = domain.substring(next+1);
			if(whiteDomains.contains(domain)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Adds to the existing set without clearing it, so a refresh never removes entries. Blank and
	 * "#" lines are skipped, and a read error keeps whatever was added before it.
	 */
	public synchronized static void loadWhiteDomains() {
		if(whiteDomains == null) {
			whiteDomains = new HashSet<String>();
		}

		try {
			Context ctx = AppContextProvider.getContext(AppContextHolder.context);
			try (InputStream stream = ctx.getAssets().open("white_domain.ptn");
				LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream))) {
			String line;
			while((line = reader.readLine()) != null) {
				line = line.trim();
				if(TextUtils.isEmpty(line) || line.startsWith("#")) {
					continue;
				}
				String domain = CipherUtil.transform("CIPHER_KEY_PLACEHOLDER", line, true);
				whiteDomains.add(domain);
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
