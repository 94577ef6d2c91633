package com.pelsavio.socialprivacyscanner;

import static com.pelsavio.socialprivacyscanner.SocialTestSupport.callBridge;
import static com.pelsavio.socialprivacyscanner.SocialTestSupport.finishPage;
import static com.pelsavio.socialprivacyscanner.SocialTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.base.WebViewControl;
import com.pelsavio.socialprivacyscanner.twitter.ui.TwitterLoginFragment;
import com.pelsavio.socialprivacyscanner.twitter.ui.TwitterWebViewFragment;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.consumer.util.usagedata.social.SocialUsageRepository;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TwitterPrivacyScanTest {
    private static final String SAFETY = "https://twitter.com/settings/safety";
    private static final String TW_SCAN = "{\"settings\":["
            + "{\"id\":\"protected\",\"title\":\"Protect your Tweets\",\"current\":\"0\",\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[\"0\"]},"
            + "{\"id\":\"discoverable\",\"title\":\"Let others find you by your email\",\"current\":\"1\",\"values\":{\"0\":\"null\",\"1\":\"null\"},\"risks\":[\"1\"]}]}";
    private Application app;
    private PrivacyScannerMainEntry activity;

    @Before
    public void setUp() throws Exception {
        app = SocialTestSupport.start();
        activity = Robolectric.buildActivity(PrivacyScannerMainEntry.class,
                new Intent().putExtra(PrivacyScannerMainEntry.extraNoNetwork, true)).setup().get();
        ((ViewPager) activity.findViewById(R.id.privacy_scanner_pager)).setCurrentItem(1);
        idle(0);
    }

    private TwitterLoginFragment login() {
        return (TwitterLoginFragment) FragmentCacheHelper.getInstance().getFragmentByType(1, FragmentCacheHelper.TWITTER_LOGIN);
    }

    private PrivacyResultFragment result() {
        return (PrivacyResultFragment) FragmentCacheHelper.getInstance().getFragmentByType(1, FragmentCacheHelper.TWITTER_RESULT);
    }

    private RecyclerView list() {
        return result().getView().findViewById(R.id.privacy_result_list);
    }

    /** A settings page load as the WebView reports it: started, finished, then the 5 s settle. */
    private static void loadPage(WebView view, String url, long settle) {
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        finishPage(view, url);
        idle(settle);
    }

    private void signInAndScan() throws Exception {
        login().checkForJump();
        login().getView().findViewById(R.id.btnSignIn).performClick();
        idle(0);
        WebView browser = ((TwitterWebViewFragment) FragmentCacheHelper.getInstance()
                .getFragmentByType(1, FragmentCacheHelper.TWITTER_WEBVIEW)).browser;
        assertEquals("https://twitter.com/login", shadowOf(browser).getLastLoadedUrl());
        finishPage(browser, "https://twitter.com/login");
        finishPage(browser, "https://twitter.com/home");
        assertEquals("https://twitter.com/settings/account", shadowOf(browser).getLastLoadedUrl());
        finishPage(browser, "https://twitter.com/settings/account");
        callBridge(browser, "twsa_js", "notifyLoginAccount", "jane", "");

        WebView scanView = WebViewControl.getTwWebView(app);
        assertEquals(SAFETY, shadowOf(scanView).getLastLoadedUrl());
        loadPage(scanView, SAFETY, 5000);
        assertEquals("javascript:TriggerScan();", shadowOf(scanView).getLastLoadedUrl());
        callBridge(scanView, "external", "notifyScanResult", TW_SCAN);
        SocialTestSupport.waitFor(() -> list().getAdapter().getItemCount() > 0);
        idle(5000);
    }

    @Test
    public void signInAndScanListTheRiskyTwitterSettings() throws Exception {
        signInAndScan();

        assertEquals("jane", SharedPreferenceControl.getString("twitterlogingAcc"));
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("2 privacy concerns", ((TextView) result().getView().findViewById(R.id.tv_privacy_count)).getText().toString());
        // The scan time is kept as Twitter's: the Facebook snapshot still shows no scan.
        SocialUsageRepository usage = UsageRepositoryFactory.createSocialStore(app);
        SocialTestSupport.waitFor(() -> usage.getOtherSettingsSnapshot(app).containsKey("2"));
        assertNotEquals("0", usage.getOtherSettingsSnapshot(app).get("2"));
        assertEquals("0", usage.getSettingsSnapshot(app).values().iterator().next());
    }

    @Test
    public void signInAfterTheNetworkCameBackStillScans() throws Exception {
        login().checkForJump();
        login().getView().findViewById(R.id.btnSignIn).performClick();
        idle(0);
        WebView browser = ((TwitterWebViewFragment) FragmentCacheHelper.getInstance()
                .getFragmentByType(1, FragmentCacheHelper.TWITTER_WEBVIEW)).browser;
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(browser).getWebViewClient().onReceivedError(browser, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://twitter.com/login");
        shadowOf(cm).setActiveNetworkInfo(connected);
        app.sendBroadcast(new Intent(TwitterWebViewFragment.CONNECTIVITY_ACTION));
        idle(0);

        finishPage(browser, "https://twitter.com/login");
        finishPage(browser, "https://twitter.com/home");
        finishPage(browser, "https://twitter.com/settings/account");
        callBridge(browser, "twsa_js", "notifyLoginAccount", "jane", "");
        assertEquals(SAFETY, shadowOf(WebViewControl.getTwWebView(app)).getLastLoadedUrl());
    }

    @Test
    public void improveAllAsksThePasswordAndAppliesTheFixesOneAfterAnother() throws Exception {
        signInAndScan();
        WebView scanView = WebViewControl.getTwWebView(app);

        result().getView().findViewById(R.id.img_loading_dots).performClick();
        Dialog all = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.improve_all_concerns_desc), ((TextView) all.findViewById(R.id.tv_desc)).getText().toString());
        all.findViewById(R.id.btn_ok).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.edit_twitter_password)).setText("s3cret");
        password.findViewById(R.id.btn_ok).performClick();
        idle(0);

        // one page load means the new layout: the first fix goes alone, the rest are queued
        loadPage(scanView, SAFETY, 5000);
        assertEquals("javascript:SetTWPSetting('protected', '1', 's3cret')", shadowOf(scanView).getLastLoadedUrl());
        callBridge(scanView, "external", "notifyConfigResult", "{\"id\":\"protected\",\"value\":\"1\",\"result\":\"success\"}");
        idle(2000);
        finishPage(scanView, SAFETY);
        assertEquals("javascript:SetTWPSetting('discoverable', '0', 's3cret')", shadowOf(scanView).getLastLoadedUrl());
        callBridge(scanView, "external", "notifyConfigResult", "{\"id\":\"discoverable\",\"value\":\"0\",\"result\":\"success\"}");
        idle(3000);
        // with the queue empty the settings are scanned again
        assertEquals(SAFETY, shadowOf(scanView).getLastLoadedUrl());
    }

    @Test
    public void savedSessionResumesInTheTwitterTab() throws Exception {
        SharedPreferenceControl.putBoolean("twitterloggedIn", true);
        SharedPreferenceControl.putString("twitterlogingAcc", "jane");
        ContentValues row = new ContentValues();
        row.put("content", new JSONObject().put("FBPSE", new JSONObject(TW_SCAN)).toString());
        app.getContentResolver().insert(Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/twitter/private"), row);

        login().checkForJump();
        WebView scanView = WebViewControl.getTwWebView(app);
        assertEquals(SAFETY, shadowOf(scanView).getLastLoadedUrl());
        finishPage(scanView, SAFETY);
        SocialTestSupport.waitFor(() -> result() != null && list().getAdapter().getItemCount() > 0);

        assertEquals(2, list().getAdapter().getItemCount());
        assertTrue(result().isInFront());
        assertTrue(FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_RESULT) == null);
    }
}
