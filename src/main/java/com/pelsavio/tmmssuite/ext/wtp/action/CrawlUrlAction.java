/*
 * Passes the checked URL and its untested flag to the browser warning and, when the URL is
 * untested, gives the URL, its check result and the browser flags to WebCrawler. WebCrawler
 * fetches and scans the page later on its own thread pool.
 */
package com.pelsavio.tmmssuite.ext.wtp.action;

import com.pelsavio.tmmssuite.consumer.wtp.common.UrlBlockNotifier;
import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.wtp.WtpSettingKeys;

public class CrawlUrlAction extends Action {
    @Override
    public boolean execute() {
        String browserPkgName = getSetting(WtpSettingKeys.browserPkgNameKey);
        UrlBlockNotifier.showBrowserWarning(browserPkgName,
                false, getSetting(WtpSettingKeys.untestedKey).booleanValue(), getSetting(WtpSettingKeys.checkUrlKey));

        // Only untested URLs are crawled; the scan result arrives asynchronously, so execute does
        // not wait for it.
        if (getSetting(WtpSettingKeys.untestedKey).booleanValue()) {
            WebCrawler.crawl(browserPkgName,
                    getSetting(WtpSettingKeys.checkUrlKey),
                    getSetting(WtpSettingKeys.urlEntryKey),
                    getSetting(WtpSettingKeys.isChromeKey).booleanValue(),
                    getSetting(WtpSettingKeys.isSamsungS4Key).booleanValue());
        }
        return true;
    }
}
