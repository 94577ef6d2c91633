package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pelsavio.optimizer.preferences.PreferenceManager2;
import com.pelsavio.tmmspersonal.apac.R;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.consumer.license.billing.BillingAgent;
import com.pelsavio.tmmssuite.consumer.login.ui.AccountTestSupport;
import com.pelsavio.tmmssuite.consumer.login.ui.Login;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The purchase screens of an expired trial. No store key ships, so billing never starts: the user
 * sees no prices, and every way to buy ends unpaid with the licence still expired.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NetworkJobManager jobs;

    @Before
    public void setUp() throws Exception {
        ProviderConfig.setAppContext(app);
        PreferenceManager2.init(app);
        jobs = AccountTestSupport.reset(true);
        long ended = System.currentTimeMillis() / 1000 - 3 * 86400L;
        jobs.setLicenseInfo(new NetworkJobManager.LicenseInformation("", "T", String.valueOf(ended), "0"));
        AppPrefs.markFirstUseDone();
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertUnpaid() {
        assertTrue(LicenseFacade.isLicenseValid(app));
        assertFalse(BillingAgent.isIapCompleted());
    }

    @Test
    public void renewFromTheDashboardWithoutAnAccountEndsInServerUnavailable() throws Exception {
        TmmsSuiteComMainEntry entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        entry.findViewById(R.id.tv_extend_license).performClick();
        ExtendProtection extend = Robolectric.buildActivity(ExtendProtection.class, next()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the licence stand-in refused the device sign-in, so there is no account to buy for
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_contact_tm), shadowOf(dialog).getTitle().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(extend.isFinishing());
        AccountTestSupport.pump();
        assertTrue(AccountTestSupport.startedServices.toString(), AccountTestSupport.startedServices.toString().contains("GetAuthKeyForDeviceTrialRequest"));
        assertUnpaid();
    }

    @Test
    public void signedInRenewWaitsForAStoreThatNeverStartsAndOffersTheWebRenewal() throws Exception {
        AccountTestSupport.createAccount(jobs, "lea.renew@example.com", "Secret-lea1");
        jobs.startCreateCredential(false, "lea.renew@example.com", "Secret-lea1");
        AccountTestSupport.await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        assertTrue(jobs.isLogin());

        ExtendProtection extend = Robolectric.buildActivity(ExtendProtection.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, extend.findViewById(R.id.rl_prem_1).getVisibility());
        assertEquals(View.GONE, extend.findViewById(R.id.rl_item_1).getVisibility());

        extend.findViewById(R.id.rl_buy_renew).performClick();
        assertEquals(LicenseExtend.class.getName(), next().getComponent().getClassName());
        assertUnpaid();
    }

    @Test
    public void renewPageHandsInAppPurchaseBackAndAFailedPageCloses() throws Exception {
        LicenseExtend page = Robolectric.buildActivity(LicenseExtend.class).setup().get();
        WebView web = page.findViewById(R.id.browser);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http"));

        Object bridge = shadowOf(web).getJavascriptInterface("TMMSCallbackObj");
        bridge.getClass().getMethod("TiRenewCallback", String.class, String.class).invoke(bridge, "InAppPurchase", "");
        assertEquals(ExtendProtection.class.getName(), next().getComponent().getClassName());
        assertTrue(page.isFinishing());

        // a page that never finishes loading ends in the network error
        page = Robolectric.buildActivity(LicenseExtend.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.network_error), shadowOf(error).getTitle().toString());
        assertUnpaid();
    }

    @Test
    public void trialPurchaseScreenShowsNoPriceAndStartsNoPurchase() {
        PremiumFeaturesPurchaseActivity trial = Robolectric.buildActivity(PremiumFeaturesPurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        trial.findViewById(R.id.bt_start_trial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, trial.findViewById(R.id.sku_price).getVisibility());
        assertEquals(null, shadowOf(trial).getNextStartedActivityForResult());
        assertUnpaid();
    }

    @Test
    public void premiumSupportIntroSendsTheUserToSignInWithTheChosenProduct() {
        Intent intro = new Intent(app, PurchasePremSupportIntro.class)
                .putExtra("FIRST_PREMIUM_PRODUCT_ID", "premium_support_yearly")
                .putExtra("FIRST_PREMIUM_NAME", "Premium support")
                .putExtra("FIRST_PREMIUM_TYPE", "1")
                .putExtra("SECOND_PREMIUM_PRODUCT_ID", "NO_PRODUCT_INFO");
        PurchasePremSupportIntro screen = Robolectric.buildActivity(PurchasePremSupportIntro.class, intro).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.rl_intro_item_two_premium).getVisibility());

        screen.findViewById(R.id.btn_intro_item_one_premium).performClick();
        Intent signIn = next();
        assertEquals(Login.class.getName(), signIn.getComponent().getClassName());
        assertEquals(104, signIn.getIntExtra("from_page", -1));
        assertEquals("premium_support_yearly", signIn.getStringExtra("productID"));
        assertUnpaid();
    }
}
