/*
 * Keeps at most one pending in-app survey as a process-wide singleton, rebuilt from
 * SharedPreferences by load and replaced by save. The survey URL's query parameters set its
 * trigger type, how many qualifying events are needed, the window in days after receipt, and a
 * delay in hours after matching. Callers report events through the checkMatched methods; the first
 * match stores a matched timestamp. checkToShow then either posts the notification once the delay
 * has passed or schedules an alarm for that moment. reset drops the survey and its stored state,
 * which PmacSurveyActivity and PmacSurveyWebViewClient call when the user skips or finishes the
 * survey.
 */
package com.pelsavio.tmmssuite.service.pmac;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.LoadingHelper;
import com.pelsavio.tmmssuite.alarmcheck.AlarmScheduler;
import com.pelsavio.tmmssuite.consumer.ProviderConfig;
import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import android.util.Base64;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.license.LicenseFacade;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class PmacSurvey {

    private static final String LOG_TAG = "PmacSurvey";
    public static final boolean TEST = false;

    /**
     * Query parameter names read by parseParams; names are compared without regard to case.
     */
    private static final String NAME_SurveyDisplayType = "SurveyDisplayType";
    private static final String NAME_DelayHours = "DelayHours";
    private static final String NAME_Time = "Time";
    private static final String NAME_Duration = "Duration";

    // type
    private static final String TYPE_PurchaseIAP = "PurchaseIAP";
    private static final String TYPE_LaunchApp = "LaunchApp";
    private static final String TYPE_LicenseExpire = "LicenseExpire";
    /**
     * Default display type, so a survey URL without a SurveyDisplayType value is treated as the
     * NULL type and matches as soon as checkMatchedNull runs.
     */
    private static final String TYPE_NULL = "NULL";

    // config
    private String mDisplayType = TYPE_NULL;
    private long mDelayHours = 0;
    private long mTime = 1;             // escape times needed to match
    private long mDuration = 30;        // days, counted from receiving the survey

    // extra
    private long mReceivedTick = 0;     // received timestamp
    private long mEscTimes = 0;         // escape times before matched
    private long mMatchedTick = 0;      // matched timestamp
    /**
     * The notification and alarm flags are kept only in memory, so after load they start false
     * again while the other extra fields are restored from preferences.
     */
    private boolean mShownNotification = false;
    private boolean mShownActivity = false;
    private boolean mAlarmSet = false;

    private PmacMessage mMsg;

    /**
     * The single current survey, or null when none is stored; every static method reads and writes
     * it.
     */
    private static PmacSurvey sPmacSurvey = null;

    private static Context sContext = null;
    private static SharedPreferences sPref = null;
    private static String PREF_SURVEY = "pmac_survey_pref";
    private static String PREF_ENCODED_RAW = "ENCODED_RAW";
    private static String PREF_RECEIVED_TICK = "RECEIVED_TICK";
    private static String PREF_ESCTIMES = "ESC_TIMES";
    private static String PREF_MATCHED_TICK = "MATCHED_TICK";
    private static String PREF_SHOWN_ACTIVITY = "SHOWN_ACTIVITY";

    private PmacSurvey() {
    }

    public synchronized static boolean checkMatchedExpired() {
        return checkMatchedType(TYPE_LicenseExpire);
    }

    public synchronized static boolean checkMatchedLaunchApp() {
        return checkMatchedType(TYPE_LaunchApp);
    }

    /**
     * A NULL-type survey needs no qualifying event: it is marked matched at once. The escape
     * counter is not touched.
     */
    public synchronized static boolean checkMatchedNull() {
        if (sPmacSurvey != null && sPmacSurvey.isType(TYPE_NULL)) {
            sPmacSurvey.setMatched();
            return true;
        } else {
            return false;
        }
    }

    public synchronized static boolean checkMatchedPurchase() {
        return checkMatchedType(TYPE_PurchaseIAP);
    }

    /**
     * Each call for the survey's own type counts one more event and persists the count, then tests
     * the match window; calls for any other type change nothing and return false.
     */
    public static boolean checkMatchedType(String type) {
        if (sPmacSurvey != null && sPmacSurvey.isType(type)) {
            sPmacSurvey.increaseEscTimes();
            return sPmacSurvey.isMatched();
        }
        return false;
    }

    public static boolean checkToShow(Context context) {
        return checkToShow(context, true);
    }

    /**
     * With show false, the caller only asks whether the activity should still be opened: it
     * returns true until the activity has been shown once. If the activity was already shown, it
     * posts the notification instead, once. With show true, it posts the notification once and
     * returns true only on that call. Before the delay has passed, it schedules a single alarm for
     * the due time.
     */
    public synchronized static boolean checkToShow(Context context, boolean show) {
        if (sPmacSurvey != null && sPmacSurvey.mMatchedTick > 0) {
            if (sPmacSurvey.isTimeToShow()) {
                Logger.info(LOG_TAG, "time to show: " + sPmacSurvey.mMsg);
                if (!show) {
                    if (sPmacSurvey.hasShownActivity() && !sPmacSurvey.mShownNotification) {
                        setNotification(context.getApplicationContext());
                    }
                    return !sPmacSurvey.hasShownActivity();
                }
                if (!sPmacSurvey.mShownNotification) {
                    setNotification(context.getApplicationContext());
                    return true;
                }
            } else if (!sPmacSurvey.mAlarmSet){
                // Example: matched at tick T with DelayHours=6 gives an alarm at T + 21,600,000
                // ms. The mAlarmSet flag keeps later calls in this process from scheduling it
                // again.
                long alarmTime = sPmacSurvey.mMatchedTick + sPmacSurvey.mDelayHours * 60 * 60 * 1000; // hours to ms
                Logger.info(LOG_TAG, "setAlarm for: " + sPmacSurvey.mMsg);
                AlarmScheduler.scheduleSurveyCheckAt(context.getApplicationContext(), alarmTime);
                sPmacSurvey.mAlarmSet = true;
            }
        }
        return false;
    }

    public synchronized static void clearNotification(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(PmacMessage.NOTIFICATION_ID_SURVEY);
        }
    }

    public synchronized static Context getContext() {
        return sContext;
    }

    /**
     * Lazily initializes from the application-wide context when nothing has called init yet.
     */
    private synchronized static SharedPreferences getPref() {
        if (sPref == null) {
            init(AppContextProvider.getContext(AppContextHolder.appContext));
        }
        return sPref;
    }

    public synchronized static PmacSurvey getSurvey() {
        return sPmacSurvey;
    }

    /**
     * Adds device identification to the stored survey URL, choosing '&' or '?' depending on
     * whether a query string already exists. Example: a URL ending in "?a=1" becomes
     * "...?a=1&sguid=<id>" in the non-consumer case. Returns null when there is no survey.
     */
    public synchronized static String getUrl(Context context) {
        if (sPmacSurvey != null && sPmacSurvey.mMsg != null) {
            NetworkJobManager nm = NetworkJobManager.getInstance(context.getApplicationContext());
            String sguid = LicenseFacade.getDeviceId(context.getApplicationContext());
            String url = sPmacSurvey.mMsg.mUrl;
            if (url.contains("?")) {
                url += "&";
            } else {
                url += "?";
            }
            if (ProviderConfig.useConsumerAccount()) {
                // Consumer builds send one parameter "id=<device id>,<account>", using the literal
                // "Trail" when no consumer account id is stored.
                String prefix = "id=";
                String suffix = sguid + ",";
                String accountId = PreferenceHelper.getInstance(context).consumerAccountId();
                if (TextUtils.isEmpty(accountId)) {
                    suffix += "Trail";
                } else {
                    suffix += accountId;
                }

                url += prefix + suffix;
            } else {
                url += "sguid=" + sguid;
                if (nm.isLogin()) {
                    url += "&deviceAccount=" + nm.getAccount();
                }
            }
            return url;
        } else {
            return null;
        }
    }

    public synchronized static boolean hasSurvey() {
        if (sPmacSurvey != null && sPmacSurvey.mMsg != null) {
            return true;
        } else {
            return false;
        }
    }

    private void increaseEscTimes() {
        mEscTimes++;
        getPref().edit().putLong(PREF_ESCTIMES, mEscTimes).apply();
    }

    public synchronized static void init(Context context) {
        sContext = context.getApplicationContext();
        if (sPref == null) {
            sPref = sContext.getSharedPreferences(PREF_SURVEY, Context.MODE_PRIVATE);
        }
    }

    /**
     * Matches only when both conditions hold: the number of reported events has reached mTime, and
     * no more than mDuration days have passed since receipt. Example: Time=3, Duration=30 matches
     * on the third event if it arrives within 2,592,000,000 ms of receipt. A match records the
     * matched tick once.
     */
    private boolean isMatched() {
        long diff = System.currentTimeMillis() - mReceivedTick;
        boolean matched = (diff <= (mDuration * 24 * 60 * 60 * 1000)) && (mEscTimes >= mTime);
        if (matched) {
            setMatched();
            Logger.info(LOG_TAG, "Survey condition matched");
        }
        return matched;
    }

    /**
     * Identifies a survey message by whether its subject text contains the SurveyDisplayType
     * parameter name anywhere.
     */
    public static boolean isSurvey(String subject) {
        return !TextUtils.isEmpty(subject) &&
            subject.contains(NAME_SurveyDisplayType);
    }

    private boolean isType(String type) {
        return !TextUtils.isEmpty(mDisplayType) && mDisplayType.equalsIgnoreCase(type);
    }

    /**
     * Restores the survey that save stored. It decodes the Base64 raw message, reloads the
     * persisted counters and timestamps, and re-derives the parameters from the message URL. It
     * then re-runs the NULL-type match and the show check, so a restored survey can post its
     * notification or schedule its alarm straight away.
     */
    public synchronized static void load(Context context) {
        init(context);
        String raw = getPref().getString(PREF_ENCODED_RAW, null);
        if (!TextUtils.isEmpty(raw)) {
            try {
                String content = new String(Base64.decode(raw, Base64.DEFAULT));
                sPmacSurvey = new PmacSurvey();
                sPmacSurvey.mReceivedTick = getPref().getLong(PREF_RECEIVED_TICK, 0);
                sPmacSurvey.mMatchedTick = getPref().getLong(PREF_MATCHED_TICK, 0);
                sPmacSurvey.mShownActivity = getPref().getBoolean(PREF_SHOWN_ACTIVITY, false);
                sPmacSurvey.mEscTimes = getPref().getLong(PREF_ESCTIMES, 0);
                sPmacSurvey.mMsg = PmacMessage.parseJson(content);
                sPmacSurvey.parseParams(sPmacSurvey.mMsg.mUrl);

                Logger.info(LOG_TAG, "load: " + sPmacSurvey.mMsg.toString());

                checkMatchedNull();
                checkToShow(context);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    private static String loadUrlFromSd() {
        File file = new File(Environment.getExternalStorageDirectory(), "survey.txt");
        LineNumberReader reader = null;
        try {
            reader = new LineNumberReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (TextUtils.isEmpty(line) || line.startsWith("#")) {
                    continue;
                }
                return line;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Reads the configuration from the URL's query string; unknown parameters are ignored. A
     * missing parameter keeps the field default. A malformed URI throws inside the try, so that
     * URL's configuration stays at the defaults.
     */
    private void parseParams(String url) {
        try {
            URI uri = new URI(url);
            List<NameValuePair> nvs = URLEncodedUtils.parse(uri, "UTF-8");
            if (nvs != null && nvs.size() > 0) {
                for (NameValuePair nv : nvs) {
                    if (nv.getName().equalsIgnoreCase(NAME_SurveyDisplayType)) {
                        // An empty SurveyDisplayType value keeps the NULL type rather than
                        // clearing it.
                        if (!TextUtils.isEmpty(nv.getValue())) {
                            mDisplayType = nv.getValue();
                        }
                    } else if (nv.getName().equalsIgnoreCase(NAME_DelayHours)) {
                        // Parameters that are present pass a fallback to
                        // ViewUtil.parseLongOrDefault: 0 hours for DelayHours, and 1 for both Time
                        // and Duration. Duration's fallback is therefore 1 day, not the 30-day
                        // field default.
                        mDelayHours = ViewUtil.parseLongOrDefault(nv.getValue(), 0);
                    } else if (nv.getName().equalsIgnoreCase(NAME_Time)) {
                        mTime = ViewUtil.parseLongOrDefault(nv.getValue(), 1);
                    } else if (nv.getName().equalsIgnoreCase(NAME_Duration)) {
                        mDuration = ViewUtil.parseLongOrDefault(nv.getValue(), 1);
                    }
                }
            } else {
                Logger.warning(LOG_TAG, "NameValuePair is empty for " + url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forgets the survey both in memory and in preferences, then asks AlarmScheduler to schedule a
     * survey check.
     */
    public synchronized static void reset(Context context) {
        init(context);
        sPmacSurvey = null;
        SharedPreferences.Editor editor = getPref().edit();
        editor.remove(PREF_ENCODED_RAW);
        editor.remove(PREF_RECEIVED_TICK);
        editor.remove(PREF_ESCTIMES);
        editor.remove(PREF_MATCHED_TICK);
        editor.remove(PREF_SHOWN_ACTIVITY);
        editor.apply();

        AlarmScheduler.scheduleSurveyCheck(context.getApplicationContext());
        Logger.info(LOG_TAG, "Survey reset");
    }

    /**
     * Replaces any previous survey: reset clears its stored counters, so the escape count and
     * matched tick restart at zero. The raw string is stored as given, and load later
     * Base64-decodes it, so callers must pass the encoded form. The receipt time is taken from
     * now.
     */
    public synchronized static void save(Context context, String raw, PmacMessage msg) {
        init(context);
        reset(context);

        sPmacSurvey = new PmacSurvey();
        sPmacSurvey.mReceivedTick = System.currentTimeMillis();
        sPmacSurvey.mMsg = msg;
        sPmacSurvey.parseParams(msg.mUrl);

        SharedPreferences.Editor editor = getPref().edit();
        editor.putString(PREF_ENCODED_RAW, raw);
        editor.putLong(PREF_RECEIVED_TICK, sPmacSurvey.mReceivedTick);
        editor.putBoolean(PREF_SHOWN_ACTIVITY, sPmacSurvey.mShownActivity);
        editor.apply();
        Logger.info(LOG_TAG, "save: " + sPmacSurvey.mMsg.toString());
    }

    public synchronized static void setActivityShown() {
        if (sPmacSurvey != null && !sPmacSurvey.mShownActivity) {
            sPmacSurvey.mShownActivity = true;
            getPref().edit().putBoolean(PREF_SHOWN_ACTIVITY, sPmacSurvey.mShownActivity).apply();
        }
    }

    /**
     * Keeps only the first match time, so later matching events do not push the display delay
     * back.
     */
    private void setMatched() {
        if (mMatchedTick <= 0) {
            mMatchedTick = System.currentTimeMillis();
            getPref().edit().putLong(PREF_MATCHED_TICK, mMatchedTick).apply();
        }
    }

    public synchronized static void setNotification(Context context) {
        if (sPmacSurvey != null && sPmacSurvey.mMsg != null) {
            Logger.info(LOG_TAG, "setNotification for :" + sPmacSurvey.mMsg);
            sPmacSurvey.mMsg.setNotification(context, PmacMessage.NOTIFICATION_ID_SURVEY);
            sPmacSurvey.mShownNotification = true;
        }
    }

    public static PmacSurveyWebViewClient setWebViewClient(WebView webView, LoadingHelper webViewUtil) {
        return setWebViewClient(null, webView, webViewUtil);
    }

    /**
     * Registers the client both as the page callback handler and as the JavaScript object named by
     * JS_CALLBACK, which its injected script forwards page print calls to. The activity may be
     * null, in which case completing the survey resets it but closes no screen.
     */
    public static PmacSurveyWebViewClient setWebViewClient(Activity activity , WebView webView, LoadingHelper webViewUtil) {
        PmacSurveyWebViewClient client = new PmacSurveyWebViewClient(activity, webViewUtil);
        webView.setWebViewClient(client);
        webView.addJavascriptInterface(client, PmacSurveyWebViewClient.JS_CALLBACK);
        return client;
    }

    public boolean hasShownActivity() {
        return mShownActivity;
    }

    public boolean hasShownNotification() {
        return mShownNotification;
    }

    /**
     * True once DelayHours have elapsed since the match; with DelayHours=0 it is true immediately
     * after matching.
     */
    public boolean isTimeToShow() {
        if (mMsg != null && mMatchedTick > 0) {
            long diff = System.currentTimeMillis() - mMatchedTick;
            return diff >= mDelayHours * 60 * 60 * 1000; // hours to ms
        }
        return false;
    }

    @Override
    public String toString() {
        return "mReceivedTick: " + mReceivedTick +
            ", mMatchedTick: " + mMatchedTick +
            ", type: " + mDisplayType +
            ", mDuration: " + mDuration +
            ", mTime: " + mTime +
            ", mEscTimes: " + mEscTimes +
            ", mDelayHours: " + mDelayHours +
            ", mShownNotification: " + mShownNotification +
            ", mAlarmSet: " + mAlarmSet +
            ", : " + mMsg;
    }

}
