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
 * The purchase screens of an expired trial. The store stand-in owns nothing and the licence
 * stand-in refuses the product list: the user sees no prices, and every way to buy ends unpaid
 * with the licence still expired.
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
        // as when the app's main service stopped: no store connection left from an earlier run
        BillingAgent.dispose();
    }

    private void signIn(String email) throws Exception {
        AccountTestSupport.createAccount(jobs, email, "Secret-lea1");
        jobs.startCreateCredential(false, email, "Secret-lea1");
        AccountTestSupport.await("com.pelsavio.tmmssuite.GenerateAccessTokenRequest.succ");
        assertTrue(jobs.isLogin());
    }

    /** Runs the jobs until the wait the screen shows has ended. */
    private void waitEnds() throws Exception {
        AccountTestSupport.pumpUntil(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
            }
        });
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
    public void signedInBuyPageEndsItsWaitOnTheRefusedProductListAndOffersTheWebRenewal() throws Exception {
        signIn("lea.renew@example.com");

        ExtendProtection extend = Robolectric.buildActivity(ExtendProtection.class).setup().get();
        waitEnds();
        assertEquals(View.GONE, extend.findViewById(R.id.rl_prem_1).getVisibility());
        assertEquals(View.GONE, extend.findViewById(R.id.rl_item_1).getVisibility());
        assertEquals(View.VISIBLE, extend.findViewById(R.id.rl_buy_renew).getVisibility());

        extend.findViewById(R.id.rl_buy_renew).performClick();
        assertEquals(LicenseExtend.class.getName(), next().getComponent().getClassName());
        assertUnpaid();
    }

    @Test
    public void dashboardPurchaseAfterSignInEntersTheStoreFlowAndEndsUnpaid() throws Exception {
        signIn("lea.buy@example.com");
        // the app's main service connects to the store at start and finds nothing owned
        Robolectric.buildService(com.pelsavio.tmmssuite.consumer.MainService.class).create();
        assertTrue(BillingAgent.isIapCompleted());

        TmmsSuiteComMainEntry entry = Robolectric.buildActivity(TmmsSuiteComMainEntry.class).setup().get();
        entry.startPurchase("tmms_premium_1y", "1");
        shadowOf(Looper.getMainLooper()).idle();
        // the flow began (its subscription is open again) and the store answered unpaid
        assertFalse(AppPrefs.isIapCompleted("subs"));
        assertTrue(LicenseFacade.isLicenseValid(app));
    }

    @Test
    public void buyPageCarouselScrollsAgainWhenTheUserComesBack() {
        PreferenceManager2.setOptimizerGainedMemory("120 MB");
        AppPrefs.setLastThreatScanTime(System.currentTimeMillis());
        AppPrefs.setScanTotalRisks(3);
        org.robolectric.android.controller.ActivityController<ExtendProtection> page = Robolectric.buildActivity(ExtendProtection.class).setup();
        android.support.v4.view.ViewPager carousel = page.get().findViewById(R.id.circle_feature);
        page.pause().stop().restart().start().resume();
        int shown = carousel.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(shown + 1, carousel.getCurrentItem());
    }

    @Test
    public void buyPageSignInRowGetsTheAnswerToItsCredentialQuery() throws Exception {
        com.pelsavio.tmmssuite.sso.SsoTokenStore.saveClientToken(app, "token-of-no-account");
        ExtendProtection extend = Robolectric.buildActivity(ExtendProtection.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // a tap beside the "unable to contact" dialog closes it and leaves the page
        ShadowDialog.getLatestDialog().cancel();
        extend.findViewById(R.id.rl_sign_in).performClick();
        waitEnds();
        // no saved account for the token: the sign-in screen opens
        Intent signIn = next();
        assertEquals(Login.class.getName(), signIn.getComponent().getClassName());
        assertEquals(105, signIn.getIntExtra("from_page", -1));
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
    public void trialScreenEndsItsWaitOnTheRefusedProductListAndStartsNoPurchase() throws Exception {
        PremiumFeaturesPurchaseActivity trial = Robolectric.buildActivity(PremiumFeaturesPurchaseActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        trial.findViewById(R.id.bt_start_trial).performClick();
        waitEnds();
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_contact_tm), shadowOf(error).getTitle().toString());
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
