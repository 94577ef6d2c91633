/*
 * Turns app events into JSON analytics messages and hands them to the MpaClient feedback manager.
 * Each public report method fills a map with its event fields. One of the two build helpers wraps
 * that map with the shared pid, vid and version fields under the event's own key. send then drops
 * the event unless MpaHelper.isMpaEnabled is true. The class keeps no state, and every call reads
 * pid, referral campaign and version afresh.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.Context;

import com.pelsavio.mpa.MpaClient;
import com.pelsavio.mpa.feedback.FeedbackManager;
import com.pelsavio.tmmssuite.app.version.AppVersion;
import com.pelsavio.tmmssuite.consumer.MpaHelper;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventReporter {
    /**
     * Gives the wall-clock milliseconds since the epoch as a decimal string, because the
     * string-valued maps cannot hold a long.
     */
    private static String currentTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * Builds the shared envelope, with the event map nested as a JSON object. A wtp event
     * therefore serializes roughly as {pid, vid, version, wtp:{url, timestamp, category, status}}.
     */
    private static Map<String, Object> buildStringPayload(Context context,
                                                          String key,
                                                          Map<String, String> data) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("pid", NetworkJobManager.getInstance(context).pid());
        payload.put("vid", ReferralParams.getReferralCampaign(context));
        payload.put("version", AppVersion.getVersionName());
        payload.put(key, new JSONObject(data));
        return payload;
    }

    /**
     * Builds the same envelope as buildStringPayload. It is a separate method because a
     * Map<String, String> cannot be passed where a Map<String, Object> is expected, and the scan
     * report needs array values.
     */
    private static Map<String, Object> buildObjectPayload(Context context,
                                                          String key,
                                                          Map<String, Object> data) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("pid", NetworkJobManager.getInstance(context).pid());
        payload.put("vid", ReferralParams.getReferralCampaign(context));
        payload.put("version", AppVersion.getVersionName());
        payload.put(key, new JSONObject(data));
        return payload;
    }

    /**
     * The caller has already built the payload, so its lookups run even when sending is disabled.
     * The sent name gets a tmms_ prefix, so wtp becomes tmms_wtp, and the whole payload travels as
     * one JSON string.
     */
    private static void send(Context context, String eventName, Map<String, Object> payload) {
        if (!MpaHelper.isMpaEnabled()) {
            return;
        }
        MpaClient.getFeedbackManager(context).sendEvent("tmms_" + eventName,
                new JSONObject(payload).toString(), new FeedbackManager.ResultCallback() {
                    @Override
                    public void onResult(FeedbackManager.SendResult result) {
                        boolean success = result.success;
                    }
                });
    }

    /**
     * Status is fixed at 1, and infected_file_name is always sent as an empty string.
     */
    public static void reportRansomware(Context ctx, String category, String url) {
        Map<String, String> m = new HashMap<>();
        m.put("url", url);
        m.put("timestamp", currentTimestamp());
        m.put("category", category);
        m.put("status", "1");
        m.put("infected_file_name", "");
        send(ctx, "ransomware", buildStringPayload(ctx, "ransomware", m));
    }

    public static void reportWtp(Context ctx, String url, String category) {
        Map<String, String> m = new HashMap<>();
        m.put("url", url);
        m.put("timestamp", currentTimestamp());
        m.put("category", category);
        m.put("status", "1");
        send(ctx, "wtp", buildStringPayload(ctx, "wtp", m));
    }

    /**
     * Switch events carry only the caller's status, with no timestamp.
     */
    public static void reportPcSwitch(Context ctx, String status) {
        Map<String, String> m = new HashMap<>();
        m.put("status", status);
        send(ctx, "pc_switch", buildStringPayload(ctx, "pc_switch", m));
    }

    public static void reportParentalControl(Context ctx, String url, String category) {
        Map<String, String> m = new HashMap<>();
        m.put("url", url);
        m.put("timestamp", currentTimestamp());
        m.put("category", category);
        m.put("status", "1");
        send(ctx, "parental_control", buildStringPayload(ctx, "parental_control", m));
    }

    public static void reportLdpSwitch(Context ctx, String status) {
        Map<String, String> m = new HashMap<>();
        m.put("status", status);
        send(ctx, "ldp_switch", buildStringPayload(ctx, "ldp_switch", m));
    }

    /**
     * Uses the object payload because the two values are string arrays rather than strings.
     */
    public static void reportSecurityScan(Context ctx, String[] uninstallCritical,
                                          String[] removalRecommended) {
        Map<String, Object> m = new HashMap<>();
        m.put("timestamp", currentTimestamp());
        m.put("uninstall_critical", uninstallCritical);
        m.put("removal_recommended", removalRecommended);
        send(ctx, "security_scan_result", buildObjectPayload(ctx, "security_scan_result", m));
    }

    /**
     * The gained amount is forwarded as given under the key value, with no parsing or units
     * applied here.
     */
    public static void reportBatteryGained(Context ctx, String gained) {
        Map<String, String> m = new HashMap<>();
        m.put("value", gained);
        m.put("timestamp", currentTimestamp());
        send(ctx, "battery_gained", buildStringPayload(ctx, "battery_gained", m));
    }

    public static void reportMemoryGained(Context ctx, String gained) {
        Map<String, String> m = new HashMap<>();
        m.put("value", gained);
        m.put("timestamp", currentTimestamp());
        send(ctx, "memory_gained", buildStringPayload(ctx, "memory_gained", m));
    }
}
