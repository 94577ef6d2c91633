package com.pelsavio.socialprivacyscanner;

import static com.pelsavio.socialprivacyscanner.SocialTestSupport.callBridge;
import static com.pelsavio.socialprivacyscanner.SocialTestSupport.finishPage;
import static com.pelsavio.socialprivacyscanner.SocialTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.base.BaseFragment;
import com.pelsavio.socialprivacyscanner.base.FragmentCacheHelper;
import com.pelsavio.socialprivacyscanner.base.WebViewControl;
import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookLoginFragment;
import com.pelsavio.socialprivacyscanner.facebook.ui.FacebookWebViewFragment;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookPrivacyScanTest {
    private static final Uri FB_RESULT = Uri.parse("content://com.pelsavio.tmmspersonal.apac.provider.private/facebook/private");
    private static final String SETTINGS = "https://m.facebook.com/settings/";
    private Application app;
    private PrivacyScannerMainEntry activity;

    @Before
    public void setUp() throws Exception {
        app = SocialTestSupport.start();
        activity = Robolectric.buildActivity(PrivacyScannerMainEntry.class,
                new Intent().putExtra(PrivacyScannerMainEntry.extraNoNetwork, true)).setup().get();
        idle(0);
    }

    private FacebookLoginFragment login() {
        return (FacebookLoginFragment) FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_LOGIN);
    }

    private PrivacyResultFragment result() {
        return (PrivacyResultFragment) FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_RESULT);
    }

    private WebView scanView() {
        return WebViewControl.getFbWebView(app);
    }

    private RecyclerView list() {
        return result().getView().findViewById(R.id.privacy_result_list);
    }

    /** Sign-in page: the user signs in, the page shows the signed-in root and the account is read. */
    private WebView signIn() throws Exception {
        login().checkForJump();
        login().getView().findViewById(R.id.btnSignIn).performClick();
        idle(0);
        FacebookWebViewFragment page = (FacebookWebViewFragment) FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_WEBVIEW);
        WebView browser = page.browser;
        assertEquals("https://m.facebook.com/login.php", shadowOf(browser).getLastLoadedUrl());
        finishPage(browser, "https://m.facebook.com/login.php");
        CookieManager.getInstance().setCookie("https://m.facebook.com/", "c_user=1000");
        finishPage(browser, "https://m.facebook.com/");
        assertEquals("https://m.facebook.com/settings/sms/", shadowOf(browser).getLastLoadedUrl());
        finishPage(browser, "https://m.facebook.com/settings/sms/");
        callBridge(browser, "fpsa_js", "notifyLoginAccount", "5551234");
        finishPage(browser, "https://m.facebook.com/");
        return browser;
    }

    /** Privacy scan: the settings page is scanned by the page script, which reports the JSON. */
    private void scan(String json) throws Exception {
        assertEquals(SETTINGS, shadowOf(scanView()).getLastLoadedUrl());
        finishPage(scanView(), SETTINGS);
        assertEquals("javascript:TriggerMFBScan();", shadowOf(scanView()).getLastLoadedUrl());
        callBridge(scanView(), "external", "notifyScanResult", json);
        SocialTestSupport.waitFor(() -> list().getAdapter().getItemCount() > 0);
        idle(5000);
    }

    private String stored() throws Exception {
        Cursor c = app.getContentResolver().query(FB_RESULT, null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex("content")) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void signInReadsTheAccountAndOpensTheResultPage() throws Exception {
        WebView browser = signIn();
        assertEquals("5551234", SharedPreferenceControl.getString("logingAcc"));
        assertTrue(AppPrefs.getFacebookCookie().contains("c_user=1000"));
        assertEquals(View.GONE, browser.getVisibility());
        assertTrue(result().isInFront());
        assertTrue(SharedPreferenceControl.getBoolean("loggedIn"));
    }

    @Test
    public void signInWithoutAPhoneAccountStillOpensTheResultPage() throws Exception {
        login().checkForJump();
        login().getView().findViewById(R.id.btnSignIn).performClick();
        idle(0);
        WebView browser = ((FacebookWebViewFragment) FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_WEBVIEW)).browser;
        finishPage(browser, "https://m.facebook.com/login.php");
        finishPage(browser, "https://m.facebook.com/");
        finishPage(browser, "https://m.facebook.com/settings/sms/");
        assertTrue(result() != null && result().isInFront());
    }

    @Test
    public void signInAfterTheNetworkCameBackStillScans() throws Exception {
        login().checkForJump();
        login().getView().findViewById(R.id.btnSignIn).performClick();
        idle(0);
        WebView browser = ((FacebookWebViewFragment) FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_WEBVIEW)).browser;
        shadowOf(browser).getWebViewClient().onReceivedError(browser, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://m.facebook.com/login.php");
        app.sendBroadcast(new Intent(FacebookWebViewFragment.CONNECTIVITY_ACTION));
        idle(0);

        finishPage(browser, "https://m.facebook.com/login.php");
        CookieManager.getInstance().setCookie("https://m.facebook.com/", "c_user=1000");
        finishPage(browser, "https://m.facebook.com/");
        finishPage(browser, "https://m.facebook.com/settings/sms/");
        callBridge(browser, "fpsa_js", "notifyLoginAccount", "5551234");
        finishPage(browser, "https://m.facebook.com/");
        assertTrue(result() != null && result().isInFront());
    }

    @Test
    public void scanResultListsTheRiskySettingsAndIsStored() throws Exception {
        signIn();
        scan(SocialTestSupport.FB_SCAN);

        assertEquals(2, list().getAdapter().getItemCount());
        TextView count = result().getView().findViewById(R.id.tv_privacy_count);
        assertEquals("2 privacy concerns", count.getText().toString());
        RecyclerView.ViewHolder first = list().findViewHolderForAdapterPosition(0);
        assertEquals("Public", ((TextView) first.itemView.findViewById(R.id.tv_privacy_selection)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_tab_item_dot).getVisibility());
        JSONObject row = new JSONObject(stored());
        assertEquals(2, row.getInt("total"));
        assertEquals("5551234", row.getString("fb_account"));
        assertEquals("34", row.getJSONObject("FBPSE").getJSONArray("groups").getJSONObject(0).getJSONArray("items").getJSONObject(0).getString("id"));
    }

    @Test
    public void fixingOneSettingSendsItToThePageAndDropsItFromTheList() throws Exception {
        signIn();
        scan(SocialTestSupport.FB_SCAN);

        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView options = dialog.findViewById(R.id.recycler_privacy);
        idle(0);
        assertEquals(3, options.getAdapter().getItemCount());
        options.findViewHolderForAdapterPosition(1).itemView.performClick();   // "Friends"
        dialog.findViewById(R.id.btn_ok).performClick();
        idle(0);

        assertEquals(SETTINGS, shadowOf(scanView()).getLastLoadedUrl());
        finishPage(scanView(), SETTINGS);
        assertEquals("javascript:SetMFBPSetting('34',1)", shadowOf(scanView()).getLastLoadedUrl());
        callBridge(scanView(), "external", "notifyConfigResult", "{\"id\":\"34\",\"value\":\"1\",\"result\":\"success\"}");
        idle(5000);

        assertEquals(1, list().getAdapter().getItemCount());
        JSONObject item = new JSONObject(stored()).getJSONObject("FBPSE").getJSONArray("groups").getJSONObject(0)
                .getJSONArray("items").getJSONObject(0);
        assertEquals("1", item.getString("current"));
    }

    @Test
    public void improveAllSuggestsASafeValueForEachRiskAndFixesThemInTurn() throws Exception {
        signIn();
        scan(SocialTestSupport.FB_SCAN);

        result().getView().findViewById(R.id.img_loading_dots).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView rows = dialog.findViewById(R.id.recycler_privacy);
        idle(0);
        assertEquals("Public -> Friends", ((TextView) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_item_desc)).getText().toString());
        assertEquals("On -> Off", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tv_item_desc)).getText().toString());
        dialog.findViewById(R.id.btn_ok).performClick();
        idle(0);

        finishPage(scanView(), SETTINGS);
        assertEquals("javascript:SetMFBPSetting('34',1)", shadowOf(scanView()).getLastLoadedUrl());
        idle(500);
        assertEquals("javascript:SetMFBPSetting('24',0)", shadowOf(scanView()).getLastLoadedUrl());
        callBridge(scanView(), "external", "notifyConfigResult", "{\"id\":\"34\",\"value\":\"1\",\"result\":\"success\"}");
        assertEquals(2, list().getAdapter().getItemCount());
        callBridge(scanView(), "external", "notifyConfigResult", "{\"id\":\"24\",\"value\":\"0\",\"result\":\"success\"}");
        idle(5000);

        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals("0 privacy concerns", ((TextView) result().getView().findViewById(R.id.tv_privacy_count)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.img_tab_item_dot).getVisibility());
    }

    @Test
    public void signOutClearsTheSessionAndTheStoredResult() throws Exception {
        signIn();
        scan(SocialTestSupport.FB_SCAN);

        result().getView().findViewById(R.id.img_sign_out).performClick();
        idle(0);
        assertEquals("javascript:logout();", shadowOf(scanView()).getLastLoadedUrl());
        finishPage(scanView(), "http://www.facebook.com/logout.php");

        assertFalse(SharedPreferenceControl.getBoolean("loggedIn"));
        assertNull(stored());
        assertNull(FragmentCacheHelper.getInstance().getFragmentByType(0, FragmentCacheHelper.FACEBOOK_RESULT));
        assertTrue(login().isInFront());
    }

    @Test
    public void savedSessionResumesWithTheStoredResult() throws Exception {
        SharedPreferenceControl.putBoolean("loggedIn", true);
        SharedPreferenceControl.putString("logingAcc", "5551234");
        ContentValues row = new ContentValues();
        row.put("content", new JSONObject().put("FBPSE", new JSONObject(SocialTestSupport.FB_SCAN)).toString());
        app.getContentResolver().insert(FB_RESULT, row);
        PrivacyScannerMainEntry.firstEntryAfterStart = false;

        login().checkForJump();
        assertEquals(SETTINGS, shadowOf(scanView()).getLastLoadedUrl());
        finishPage(scanView(), SETTINGS);
        SocialTestSupport.waitFor(() -> result() != null && list().getAdapter().getItemCount() > 0);

        assertEquals(2, list().getAdapter().getItemCount());
        // the stored result is shown without a new scan of the settings page
        assertEquals("about:blank", shadowOf(scanView()).getLastLoadedUrl());
    }
}
