/*
 * Holds one push message and turns it into a system notification. Messages come from parseJson, or
 * from parseHTML, which reads a JSON annotation inside an HTML comment. Every parse failure
 * returns the shared EMPTY instance, and fields never change after construction, so
 * setContentTitle returns a copy. setNotification builds a TrackedLauncher PendingIntent through
 * handleAction, posts the notification, logs the action to FirebaseEventTracker and may start view
 * feedback through NetworkJobManager.
 */
package com.pelsavio.tmmssuite.service.pmac;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.encrypt.CipherUtil;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;
import com.pelsavio.tmmssuite.util.ViewUtil;
import com.pelsavio.tmmssuite.consumer.MpaHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PmacMessage {

    private static final String LOG_TAG = "PmacMessage";

    /**
     * The upper-case constants are the JSON keys read by both parsers; NOTIFICATION_ACTION, URL
     * and FEEDBACK_URL_CLICK also name extras on the launch intent.
     */
    public static final String NOTIFICATION_BAR_TXT = "NOTIFICATION_BAR_TXT";

    public static final String NOTIFICATION_EXPAND_TITLE = "NOTIFICATION_EXPAND_TITLE";

    public static final String NOTIFICATION_EXPAND_MSG = "NOTIFICATION_EXPAND_MSG";

    public static final String NOTIFICATION_ACTION = "NOTIFICATION_ACTION";

    public static final String URL = "URL";

    private static final String FEEDBACK_URL_VIEW = "FEEDBACK_URL_VIEW";

    public static final String FEEDBACK_URL_CLICK = "FEEDBACK_URL_CLICK";

    // the notification bar ticker text for this notification
    public final String mTickerText;

    /**
     * Title for the expanded notification; when empty, setNotification uses the ticker text
     * instead.
     */
    public final String mContentTitle;

    public final String mContentText;

    public final String mAction;

    public final String mUrl;

    /**
     * Only set by parseHTML, from the text after the annotation; parseJson leaves it null.
     */
    public final String mMessage;

    /**
     * mFbUrlView is requested when the notification is shown; mFbUrlClick travels encrypted in the
     * launch intent.
     */
    public final String mFbUrlView;

    public final String mFbUrlClick;

    /**
     * Returned by both parsers on failure; callers compare against this instance by identity,
     * since equals is not overridden.
     */
    public static final PmacMessage EMPTY = new PmacMessage(null, null, null, null, null, null,
            null, null);

    @Override
    public String toString() {
        return String
                .format("PmacMessage [ tickerText: %s, contentTitle: %s, contentText:%s, action: %s,"
                        + "url: %s, message: %s, fb_url_view: %s, fb_url_click: %s ]",
                        mTickerText, mContentTitle, mContentText, mAction, mUrl, mMessage,
                        mFbUrlView, mFbUrlClick);
    }

    private PmacMessage(String tickerText, String contentTitle, String contentText,
            String action, String url, String message, String fbUrlView, String fbUrlClick) {
        super();
        mTickerText = tickerText;
        mContentTitle = contentTitle;
        mContentText = contentText;
        mAction = action;
        mUrl = url;
        mMessage = message;
        mFbUrlView = fbUrlView;
        mFbUrlClick = fbUrlClick;
        Logger.debug(PmacMessage.class.getSimpleName(), toString());
    }

    /**
     * Group 1 is a brace-delimited JSON object inside an HTML comment, and group 2 is the text
     * after the closing marker; because . does not cross line breaks, both must sit on one line.
     */
    private static final String HTML_ANNOTATION_REGEXP = "<!--\\s*(\\{.*\\})\\s*//-->(.*)";

    public final PmacMessage setContentTitle(String contentTitle) {
        return new PmacMessage(mTickerText, contentTitle, mContentText, mAction, mUrl, mMessage,
                mFbUrlView, mFbUrlClick);
    }

    public static final PmacMessage parseHTML(String html) {
        if (html != null) {
            Pattern pattern = Pattern.compile(HTML_ANNOTATION_REGEXP);
            Matcher matcher = pattern.matcher(html);
            // find searches anywhere, so leading markup is skipped. Example: <!-- {"URL":"u"}
            // //-->Hi gives URL "u" and message "Hi", and optString turns absent keys into empty
            // strings, not null.
            if (matcher.find()) {
                try {
                    String jsonStr = matcher.group(1);
                    String message = matcher.group(2);
                    JSONObject object = new JSONObject(jsonStr);
                    return new PmacMessage(object.optString(NOTIFICATION_BAR_TXT),
                            object.optString(NOTIFICATION_EXPAND_TITLE),
                            object.optString(NOTIFICATION_EXPAND_MSG),
                            object.optString(NOTIFICATION_ACTION), object.optString(URL),
                            message, object.optString(FEEDBACK_URL_VIEW),
                            object.optString(FEEDBACK_URL_CLICK));
                } catch (JSONException e) {
                    // Invalid JSON, like no match at all, falls through to EMPTY.
                    e.printStackTrace();
                }
            }
        }
        return EMPTY;
    }

    public static final PmacMessage parseJson(String input) {
        if (input != null) {
            try {
                JSONObject object = new JSONObject(input);
                // Same key mapping as parseHTML but with no message text; malformed input or input
                // that is not a JSON object yields EMPTY.
                return new PmacMessage(object.optString(NOTIFICATION_BAR_TXT),
                        object.optString(NOTIFICATION_EXPAND_TITLE),
                        object.optString(NOTIFICATION_EXPAND_MSG),
                        object.optString(NOTIFICATION_ACTION), object.optString(URL), null,
                        object.optString(FEEDBACK_URL_VIEW), object.optString(FEEDBACK_URL_CLICK));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return EMPTY;
    }

    public enum Action {
        NONE, INAPPBUY, GOTOURL, APPUPD, RENEW, SURVEY
    }

    /**
     * Unknown, empty or null names all map to NONE, because valueOf throws for them and the catch
     * covers any exception; the match is case-sensitive, so "gotourl" is NONE.
     */
    public static Action getAction(String action) {
        Action ret = Action.NONE;
        try {
            ret = Action.valueOf(action);
        } catch (Exception e) {
            ret = Action.NONE;
        }
        return ret;
    }

    public Action getAction() {
        return getAction(mAction);
    }

    /**
     * NONE has no case and returns the empty string, which is the label logged for it.
     */
    public static String getActionString(Action action) {
        String actionString = "";
        switch (action) {
            case INAPPBUY:
                actionString = "InAppPurchase";
                break;
            case GOTOURL:
                actionString = "GotoURL";
                break;
            case SURVEY:
                actionString = "Survey";
                break;
            case RENEW:
                actionString = "Renew";
                break;
            case APPUPD:
                actionString = "AppUpdate";
                break;
        }
        return actionString;
    }

    public static final String PACKAGE_NAME = "com.example.mobile";

    public static final int NOTIFICATION_ID = 34952;

    public static final int NOTIFICATION_ID_SURVEY = 34953;

    private PendingIntent handleAction(Context context) {
        PendingIntent pending = null;
        try {
            Intent intent = new Intent(context.getApplicationContext(), TrackedLauncher.class);
            intent.putExtra("Trigger", 20);
            intent.putExtra(NOTIFICATION_ACTION, mAction);
            String urlTmp = this.mUrl;
            // For RENEW the value from NetworkJobManager.getLatestAK is appended as an SN
            // parameter, so "a?x=1" becomes "a?x=1&SN=" followed by that value; the stored URL
            // must already carry a query.
            if (getAction() == Action.RENEW) {
                NetworkJobManager nm = NetworkJobManager.getInstance(context);
                urlTmp = urlTmp + "&SN=" + nm.getLatestAK();
            }
            Logger.debug(LOG_TAG, "urlTmp: " + urlTmp);
            // Both URLs are encrypted with CipherUtil under PACKAGE_NAME before they go on the
            // intent, and empty ones are left out.
            if (!TextUtils.isEmpty(urlTmp)) {
                intent.putExtra(URL, CipherUtil.encrypt(PACKAGE_NAME, urlTmp, true));
            }
            if (!TextUtils.isEmpty(mFbUrlClick)) {
                intent.putExtra(FEEDBACK_URL_CLICK,
                        CipherUtil.encrypt(PACKAGE_NAME, mFbUrlClick, true));
            }
            // The fixed request code with FLAG_UPDATE_CURRENT means a newer notification replaces
            // the extras of the pending intent left by an earlier one.
            pending = PendingIntent.getActivity(context, 107, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception e) {
            // Any failure yields null, which makes setNotification skip the whole notification,
            // including feedback.
            e.printStackTrace();
        }
        return pending;
    }

    public void setNotification(Context context) {
        setNotification(context, PmacMessage.NOTIFICATION_ID);
    }

    /**
     * The id decides replacement: posting with the same id, such as NOTIFICATION_ID from the
     * one-argument form, replaces the notification already shown.
     */
    public void setNotification(Context context, int notificationId) {
        PendingIntent pending = handleAction(context);
        if (pending == null) {
            Logger.error(LOG_TAG, "no handler to pending on notification");
            return;
        }
        NotificationManager mNM = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
            NotificationCompat.Builder nb = new NotificationCompat
                    .Builder(context, "TMMS_NOTIFICATION_CHANNEL")
                    .setTicker(mTickerText);

            // App update messages use the CAUTION alert level, all others the NOTIFICATION level.
            ViewUtil.AlertLevel alertLevel = (getAction() == Action.APPUPD) ?
                    ViewUtil.AlertLevel.CAUTION : ViewUtil.AlertLevel.NOTIFICATION;

            nb = ViewUtil.applyAlertLevel(alertLevel, nb, context).setBadgeIconType(
                    NotificationCompat.BADGE_ICON_LARGE);

            String title = TextUtils.isEmpty(mContentTitle) ? mTickerText : mContentTitle;
            Notification myNotification = ViewUtil.setContent(nb, title, mContentText, pending)
                    .build();
            // The flag replaces the builder's flags with auto-cancel alone, so a tap dismisses the
            // notification.
            myNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mNM.notify(notificationId, myNotification);

            FirebaseEventTracker.getInstance(context).logPmacReceive(getActionString(getAction()));
        }

        //Send feedback url when notification shows
        if (MpaHelper.isMpaEnabled() && !TextUtils.isEmpty(mFbUrlView)) {
            // View feedback is sent even when no NotificationManager was available, as long as
            // MpaHelper reports enabled.
            NetworkJobManager nm = NetworkJobManager.getInstance(context.getApplicationContext());
            nm.startPmacFeedback(mFbUrlView);
        }
    }

}
