/*
 * Drives the shared MpaClient feedback client through static helpers. startMpa fills in product
 * and device parameters, locale-keyed feedback servers, a weekly period and debug mode, then
 * starts the client and records that in AppPrefs, so later calls skip it until stopMpa clears the
 * record. Starting, refreshing, flushing and sending each check isMpaEnabled first, which needs
 * the static enabled switch and two user preferences; stopMpa does not check it. sendUsageStats
 * posts scan and URL counts gathered since a stored midnight mark, and only a successful send
 * moves that mark forward.
 */
package com.pelsavio.tmmssuite.consumer;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pelsavio.mpa.MpaClient;
import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackParams;
import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackSettings;
import com.pelsavio.mpa.feedback.FeedbackManager.Period;
import com.pelsavio.mpa.feedback.FeedbackManager.ProductSetting;
import com.pelsavio.mpa.feedback.FeedbackManager.ResultCallback;
import com.pelsavio.mpa.feedback.FeedbackManager.SendResult;
import com.pelsavio.mpa.feedback.FeedbackManager.ServerUrls;
import com.pelsavio.mpa.feedback.FeedbackManager.SpnInfo;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepository;
import com.pelsavio.tmmssuite.consumer.util.usagedata.UsageRepositoryFactory;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.tracker.ReferralParams;
import com.pelsavio.tmmssuite.license.LicenseFacade;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MpaHelper {
    /**
     * Master switch ANDed into isMpaEnabled; it starts false and nothing in this class sets it, so
     * every gated helper stays idle until a caller turns it on.
     */
    public static boolean enabled;

    /**
     * When true, the built feedback parameters are written to the debug log and the client is put
     * in debug mode; it starts false.
     */
    private static boolean debugMode;

    /**
     * Guards startOnce; as a static field rather than a preference it resets whenever the process
     * restarts, so the flush can happen once per launch.
     */
    private static boolean flushed;

    /** Returns the "major.minor" part of a version string, or null. */
    public static String shortVersion(String s) {
        String[] parts;
        // Splits on a literal dot (the escape matters, since a bare dot would match every
        // character): 9.5.1 gives 9.5, while 9 or 9. yields a single part and so null, as does a
        // null or empty input.
        if (!TextUtils.isEmpty(s) && (parts = s.split("\\.")).length >= 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(parts[0]).append('.').append(parts[1]);
            return sb.toString();
        }
        return null;
    }

    public static void startMpa(Context context) {
        // AppPrefs must be initialised before the started flag and the enable preferences are read
        // below.
        AppPrefs.init(context);
        // The started flag lives in preferences, so once it is set the client is not configured or
        // started again, even across launches, until stopMpa resets it.
        if (isMpaEnabled() && !AppPrefs.getMpaStarted()) {
            Logger.info("Mpa starting ...");
            MpaClient mpaClient = MpaClient.getInstance(context.getApplicationContext());
            FeedbackParams feedbackParams = buildFeedbackInfo(context);
            // All configuration is applied before start() so the client begins with these
            // parameters, server settings and weekly period.
            mpaClient.setFeedbackInfo(feedbackParams);
            if (debugMode) {
                logFeedbackInfo(feedbackParams);
            }
            mpaClient.setServerConfig(buildServerConfig());
            mpaClient.setDebug(debugMode);
            mpaClient.setPeriod(Period.Weekly);
            mpaClient.start();
            // Recorded only after start() returns; if anything above throws, the flag stays false
            // and the next call tries again.
            AppPrefs.setMpaStarted(true);
        }
    }

    /**
     * Builds one multi-line debug message of labelled values, writing null in place of any empty
     * value; nothing is logged for a null argument.
     */
    private static void logFeedbackInfo(FeedbackParams feedbackParams) {
        if (feedbackParams == null) {
            return;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("mpa feedback info\n");
        // Both blocks are entered only when spn is set; the first takes its values from the
        // product settings, the second from spn.
        if (feedbackParams.spn != null) {
            stringBuffer.append("productCode: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.product.productId) ? "null\n" : feedbackParams.product.productId + "\n");
            stringBuffer.append("productVersion: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.product.productGuid) ? "\nnull" : feedbackParams.product.productGuid + "\n");
            stringBuffer.append("spnPid: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.product.productVersion) ? "null\n" : feedbackParams.product.productVersion + "\n");
            stringBuffer.append("licensePid: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.product.productName) ? "null\n" : feedbackParams.product.productName + "\n");
            stringBuffer.append("vid: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.product.productUuid) ? "null\n" : feedbackParams.product.productUuid + "\n");
        }
        if (feedbackParams.spn != null) {
            stringBuffer.append("licenseGuid: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.spn.productId) ? "null\n" : feedbackParams.spn.productId + "\n");
            stringBuffer.append("hashedAccountID: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.spn.productStage) ? "null\n" : feedbackParams.spn.productStage + "\n");
            stringBuffer.append("hashedPK: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.spn.productVersion) ? "null\n" : feedbackParams.spn.productVersion + "\n");
            stringBuffer.append("hashedSN: ");
            stringBuffer.append(TextUtils.isEmpty(feedbackParams.spn.productGuid) ? "null\n" : feedbackParams.spn.productGuid + "\n");
        }
        Logger.debug(stringBuffer.toString());
    }

    public static boolean isMpaEnabled() {
        // All three must hold; the && chain stops at the static switch, so when it is off the two
        // preferences are not read.
        return enabled && AppPrefs.getHelpImproveTmms() && AppPrefs.getMpaNormal();
    }

    private static FeedbackSettings buildServerConfig() {
        // The default URL is set first, then one entry per locale; many locales share one address,
        // e.g. every listed English-speaking country maps to the English URL.
        FeedbackSettings feedbackSettings = new FeedbackSettings();
        feedbackSettings.setCertPath("tmms900.cert");
        feedbackSettings.setDefaultUrl("english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "AU"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "BZ"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "CA"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "CB"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "IE"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "JM"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "NZ"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "PH"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "ZA"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "TT"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "GB"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "US"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("en", "ZW"), "english.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("ja", "JP"), "japanese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("zh", "HK"), "traditional-chinese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("zh", "TW"), "traditional-chinese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("zh", "MO"), "traditional-chinese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("zh", "CN"), "simplified-chinese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("zh", "SG"), "simplified-chinese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("ko", "KR"), "korean.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("it", "IT"), "italian.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("it", "CH"), "italian.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("de", "DE"), "german.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("de", "AT"), "german.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("de", "LI"), "german.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("de", "LU"), "german.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("de", "CH"), "german.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("fr", "FR"), "french.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("fr", "BE"), "french.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("fr", "LU"), "french.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("fr", "CH"), "french.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("fr", "MC"), "french.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("fr", "CA"), "french.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "ES"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "AR"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "BO"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "CL"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "CO"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "CR"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "DO"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "EC"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "GT"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "HN"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "MX"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "NI"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "PA"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "PE"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "PR"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "PY"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "SV"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "UY"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("es", "VE"), "spanish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("pt", "PT"), "portuguese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("pt", "BR"), "portuguese.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("nl", "NL"), "dutch.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("nl", "BE"), "dutch.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("ru", "RU"), "russian.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("ru", "MO"), "russian.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("tr", "TR"), "turkish.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("th", "TH"), "thai.feedback.example");
        // A language-only Thai key is added next to the th-TH one.
        feedbackSettings.putLocalizedUrl(new Locale("th"), "thai.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("vi", "VN"), "vietnamese.feedback.example");
        // Indonesian is registered under both id and in, since java.util.Locale has long reported
        // this language as in, plus a language-only in key.
        feedbackSettings.putLocalizedUrl(new Locale("id", "ID"), "indonesian.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("in", "ID"), "indonesian.feedback.example");
        feedbackSettings.putLocalizedUrl(new Locale("in"), "indonesian.feedback.example");
        return feedbackSettings;
    }

    public static void reportIfEulaAccepted(Context context) {
        // Needs the enable check and an accepted EULA; it only replaces the feedback parameters on
        // the client, without starting it or touching the started flag, so the current pid,
        // version, device id and account id reach the client.
        if (isMpaEnabled() && PreferenceHelper.getInstance(context).getEulaAccepted()) {
            MpaClient mpaClient = MpaClient.getInstance(context);
            FeedbackParams feedbackParams = buildFeedbackInfo(context);
            mpaClient.setFeedbackInfo(feedbackParams);
            if (debugMode) {
                logFeedbackInfo(feedbackParams);
            }
        }
    }

    public static void stopMpa(Context context) {
        AppPrefs.init(context);
        // Not gated on isMpaEnabled, so the client can still be stopped after the user switches
        // the option off; the flag is cleared before stop() is called.
        if (AppPrefs.getMpaStarted()) {
            Logger.info("Mpa stopping ...");
            AppPrefs.setMpaStarted(false);
            MpaClient.getInstance(context.getApplicationContext()).stop();
        }
    }

    public static void startOnce(Context context) {
        // The flag is set only after a flush, so a call made while disabled does not use up the
        // one flush per process.
        if (!flushed && isMpaEnabled()) {
            MpaClient.getInstance(context.getApplicationContext()).flush();
            flushed = true;
        }
    }

    public static void sendUsageStats(Context context) {
        if (!isMpaEnabled()) {
            return;
        }
        final SharedPreferenceStore store = SharedPreferenceStore.getInstance();
        // today becomes local midnight of the current day; that value is both the end of the
        // counting window and, on success, the new stored mark.
        final Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.clear(Calendar.MINUTE);
        today.clear(Calendar.SECOND);
        today.clear(Calendar.MILLISECOND);
        // Whole days since the last successful report
        final int days = (int) ((today.getTimeInMillis() - store.get(SharedPreferenceStore.LAST_FEEDBACK_TIME).longValue()) / DateUtils.DAY_IN_MILLIS);
        // With the mark at midnight three days ago the difference is 3 × DAY_IN_MILLIS, so days is
        // 3; integer division drops partial days, and a mark at or after today's midnight gives 0
        // or less and returns here.
        if (days < 1) {
            return;
        }
        UsageRepository appRepository = UsageRepositoryFactory.getScanRepository(context);
        // Each repository is asked for counts covering the same number of days; three maps come
        // from the scan repository and two from the one returned by getWrsRepository.
        Map<String, Integer> scannedApps = appRepository.getDailyCounts(days);
        Map<String, Integer> appMalware = appRepository.getWeeklyCounts(days);
        Map<String, Integer> appHighRisk = appRepository.getMonthlyCounts(days);
        UsageRepository urlRepository = UsageRepositoryFactory.getWrsRepository(context);
        Map<String, Integer> scannedUrls = urlRepository.getDailyCounts(days);
        Map<String, Integer> maliciousUrls = urlRepository.getWeeklyCounts(days);
        // When all five maps are empty nothing is sent and the mark stays put, so the next call
        // counts a longer window.
        if (scannedApps.isEmpty() && appMalware.isEmpty() && appHighRisk.isEmpty() && scannedUrls.isEmpty() && maliciousUrls.isEmpty()) {
            return;
        }
        // Raw maps let values of mixed types be wrapped by JSONObject; the payload has the shape
        // {pid, vid, hashedpackagekey, version_name, stat:{scanned_app:{...}, ...}}, with
        // hashedpackagekey always an empty string.
        Map params = new HashMap();
        params.put("pid", NetworkJobManager.getInstance(context).pid());
        params.put("vid", ReferralParams.getReferralCampaign(context));
        params.put("hashedpackagekey", "");
        params.put("version_name", AppVersion.getVersionName());
        Map stats = new HashMap();
        stats.put("scanned_app", new JSONObject(scannedApps));
        stats.put("app_malware", new JSONObject(appMalware));
        stats.put("app_high_risk", new JSONObject(appHighRisk));
        stats.put("scanned_url", new JSONObject(scannedUrls));
        stats.put("url_malicious", new JSONObject(maliciousUrls));
        params.put("stat", new JSONObject(stats));
        // The send is asynchronous; the callback uses the final store and today captured above, so
        // the stored mark is the midnight computed before sending, not the time the result
        // arrives.
        MpaClient.getInstance(context).sendEvent("events_feedback", new JSONObject(params).toString(), new ResultCallback() {
            @Override
            public void onResult(SendResult sendResult) {
                if (sendResult.success) {
                    // Only success advances the mark; on failure the error code is logged and the
                    // same days are counted again on the next call.
                    store.set(SharedPreferenceStore.LAST_FEEDBACK_TIME, Long.valueOf(today.getTimeInMillis()));
                } else {
                    Logger.info("Mpa feedback failed, code: " + sendResult.errorCode);
                }
            }
        });
    }

    private static FeedbackParams buildFeedbackInfo(Context context) {
        // Fills the product, spn and server URL sections from the job manager pid, the app version
        // name, the referral campaign, the device id and the consumer account id, substituting
        // fixed fallbacks when the pid or short version is empty.
        FeedbackParams feedbackParams = new FeedbackParams();
        String pid = NetworkJobManager.getInstance(context).pid();
        if (TextUtils.isEmpty(pid)) {
            pid = "MS21";
        }
        String shortVersion = shortVersion(AppVersion.getVersionName());
        // shortVersion returns null when the version name has fewer than two dot-separated parts,
        // so that case falls back to 9.0.
        if (TextUtils.isEmpty(shortVersion)) {
            shortVersion = "9.0";
        }
        ProductSetting productSetting = new ProductSetting();
        // The product section carries the fixed id TMMS, the short version in productGuid, the
        // referral campaign in productUuid, a fixed productVersion and the pid in productName,
        // with the production stage.
        productSetting.productId = "TMMS";
        productSetting.productGuid = shortVersion;
        productSetting.productUuid = ReferralParams.getReferralCampaign(context);
        productSetting.productVersion = "709";
        productSetting.productName = pid;
        productSetting.stage = ProductSetting.Stage.PRODUCTION;
        feedbackParams.product = productSetting;
        SpnInfo spnInfo = new SpnInfo();
        spnInfo.productId = LicenseFacade.getDeviceId(context);
        spnInfo.productStage = PreferenceHelper.getInstance(context).consumerAccountId();
        feedbackParams.spn = spnInfo;
        ServerUrls serverUrls = new ServerUrls();
        // Both server URL slots are fixed strings, the same for every locale and device.
        serverUrls.primaryUrl = "platinum_004";
        serverUrls.backupUrl = "platinum_003";
        feedbackParams.urls = serverUrls;
        return feedbackParams;
    }
}
