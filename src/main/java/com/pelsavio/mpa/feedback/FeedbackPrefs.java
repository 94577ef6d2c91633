/*
 * Gives typed get and set access to one preferences file holding product identity, certificate and
 * URL settings, proxy settings, the report interval and scheduler state. Each getter returns a
 * fixed default when its key is unset. clear removes everything at once.
 */
package com.pelsavio.mpa.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.mpa.feedback.FeedbackManager.ProxyConfig;
import com.pelsavio.mpa.feedback.FeedbackManager.ProxyType;

/**
 * Wraps the "feedback.prefs" file opened with MODE_PRIVATE. Every setter uses commit, which
 * writes synchronously and blocks the calling thread until done.
 */
class FeedbackPrefs {
    SharedPreferences prefs;

    FeedbackPrefs(Context context) {
        prefs = context.getSharedPreferences("feedback.prefs", Context.MODE_PRIVATE);
    }

    public void setProductId(String productId) {
        prefs.edit().putString("product_id", productId).commit();
    }

    public String getProductId() {
        return prefs.getString("product_id", "");
    }

    public void setProductGuid(String productGuid) {
        prefs.edit().putString("product_guid", productGuid).commit();
    }

    public String getProductGuid() {
        return prefs.getString("product_guid", "");
    }

    public void setProductVersion(String productVersion) {
        prefs.edit().putString("product_version", productVersion).commit();
    }

    public String getProductVersion() {
        return prefs.getString("product_version", "");
    }

    public void setProductStage(String productStage) {
        prefs.edit().putString("product_stage", productStage).commit();
    }

    /**
     * Defaults to "PROD", while the other product fields default to an empty string.
     */
    public String getProductStage() {
        return prefs.getString("product_stage", "PROD");
    }

    public void setSpnGuid(String spnGuid) {
        prefs.edit().putString("spn_guid", spnGuid).commit();
    }

    public String getSpnGuid() {
        return prefs.getString("spn_guid", "");
    }

    public void setMpaVersion(int version) {
        prefs.edit().putInt("mpa_version", version).commit();
    }

    /**
     * Defaults to 1 when never set.
     */
    public int getMpaVersion() {
        return prefs.getInt("mpa_version", 1);
    }

    public void setSpnCertFilePath(String filePath) {
        prefs.edit().putString("spn_cert_file_path", filePath).commit();
    }

    public String getSpnCertFilePath() {
        return prefs.getString("spn_cert_file_path", "");
    }

    public void setSpnUrlMap(String urlMap) {
        prefs.edit().putString("spn_url_map", urlMap).commit();
    }

    public String getSpnUrlMap() {
        return prefs.getString("spn_url_map", "");
    }

    public void setDefaultUrl(String defaultUrl) {
        prefs.edit().putString("default_url", defaultUrl).commit();
    }

    public String getDefaultUrl() {
        return prefs.getString("default_url", "");
    }

    /**
     * Returns null unless proxy_type holds 0 to 2, the ordinals of Http, Socks4 and Socks5; this
     * class has no setter for the proxy keys. The port defaults to 8080, and a stored type of 1,
     * for example, gives Socks4.
     */
    public ProxyConfig getProxyConfig() {
        int type = prefs.getInt("proxy_type", -1);
        if ((type < 0) || (type > ProxyType.Socks5.ordinal())) {
            return null;
        }
        ProxyConfig config = new ProxyConfig();
        if (type == ProxyType.Socks4.ordinal()) {
            config.type = ProxyType.Socks4;
        } else if (type == ProxyType.Socks5.ordinal()) {
            config.type = ProxyType.Socks5;
        } else {
            config.type = ProxyType.Http;
        }
        config.address = prefs.getString("proxy_address", "");
        config.port = prefs.getInt("proxy_port", 8080);
        config.username = prefs.getString("proxy_username", "");
        config.password = prefs.getString("proxy_password", "");

        return config;
    }

    public void setSendTimesForSync(int num) {
        prefs.edit().putInt("send_times_for_sync", num).commit();
    }

    public int getSendTimesForSync() {
        return prefs.getInt("send_times_for_sync", 0);
    }

    public void setFeedbackInterval(long interval) {
        prefs.edit().putLong("feedback_interval", interval).commit();
    }

    public long getFeedbackInterval() {
        // The default of 86400000 ms is one day, the same value setReportPeriod uses for Daily.
        return prefs.getLong("feedback_interval", 86400000L);
    }

    public void setState(int state) {
        prefs.edit().putInt("state", state).commit();
    }

    public int getState() {
        return prefs.getInt("state", 0);
    }

    public void setLastAlarmTime(long alarmTime) {
        prefs.edit().putLong("last_alarm_time", alarmTime).commit();
    }

    public long getLastAlarmTime() {
        // Returns 0 when no alarm time has been stored.
        return prefs.getLong("last_alarm_time", 0L);
    }

    /**
     * This class has no setter for this key, so it reads false unless something else writes it.
     */
    public boolean isWifiOnly() {
        return prefs.getBoolean("wifi_only", false);
    }

    /**
     * Removes every key, including the cert path, so DefaultFeedbackManager.start throws until the
     * path is set again.
     */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
