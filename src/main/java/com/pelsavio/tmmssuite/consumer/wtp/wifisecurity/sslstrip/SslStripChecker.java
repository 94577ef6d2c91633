/*
 * Checks a network for SSL stripping by downloading a page and examining the first two http links
 * in it. checkForSslStrip runs the check on a new thread. downloadPage fetches the page text, and
 * the links are cut out of it. If either non-empty link does not start with https, a flag is set
 * through AppPrefs. After every run, whatever the outcome, a result event is posted on the default
 * EventBus.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.sslstrip;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class SslStripChecker {
    /**
     * Joins lines without separators and returns whatever was read; on an IOException it logs and
     * returns the partial or empty text instead of throwing.
     */
    public static String downloadPage(Context context) {
        String sslStripCheckURL = context.getResources().getString(R.string.mars_ssl_strip_url);
        StringBuilder output = new StringBuilder();
        try {
            URL url = new URL(NetworkUtils.probeUrl(sslStripCheckURL));
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // try-with-resources closes the reader, and the finally block disconnects even if
            // reading fails.
            try (BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"))) {
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    output.append(inputLine);
                }
            } finally {
                urlConnection.disconnect();
            }

        } catch (IOException e) {
            Log.e("CheckSslStrip", "Couldn't check internet connection", e);
        }
        return output.toString();
    }

    public static void checkForSslStrip(Context context, boolean ignoreResult) {
        Thread sslStripCheckThread = new Thread(new Runnable() {
            @Override
            public void run() {
                int linkEnd;
                String link1 = "";
                String link2 = "";
                String page = SslStripChecker.downloadPage(context);
                int linkStart = page.indexOf("http");
                if (linkStart != -1) {
                    linkEnd = page.indexOf("\"", linkStart);
                    if (linkEnd != -1 && linkEnd < page.length()) {
                        link1 = page.substring(linkStart, linkEnd);
                    }
                    Log.i("CheckSslStrip", "first link is:" + link1);

                    // The search resumes at the first link's closing quote. If no quote followed,
                    // linkEnd is -1, which indexOf treats as 0, so the same http is found again
                    // with no quote after it and link2 stays empty.
                    linkStart = page.indexOf("http", linkEnd);
                    linkEnd = page.indexOf("\"", linkStart);
                    if (linkStart != -1 && linkEnd != -1 && linkEnd < page.length()) {
                        link2 = page.substring(linkStart, linkEnd);
                    }
                    Log.i("CheckSslStrip", "second link is:" + link2);
                }

                // A link that is not https suggests the page was rewritten by an SSL-stripping proxy
                if (!ignoreResult && ((!TextUtils.isEmpty(link1) && !link1.startsWith("https")) ||
                        (!TextUtils.isEmpty(link2) && !link2.startsWith("https")))) {
                    Log.d("CheckSslStrip", "ssl strip is found");
                    AppPrefs.setWifiCheckMitm(true);
                }
                // Posted whether a stripped link was found, none was found, or the download
                // failed, so listeners always learn that the check finished.
                EventBus.getDefault().post(new WifiCheckEvent("ssl_strip_result", 0));
            }
        });

        // start returns at once; callers see the outcome only through the posted event.
        sslStripCheckThread.start();
    }
}
