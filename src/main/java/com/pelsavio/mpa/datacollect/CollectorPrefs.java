package com.pelsavio.mpa.datacollect;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Values of the data collection module in "mpa_collector.prefs". Names the callers use for one
 * value share one key: the current and the last plugged (unplugged) time, the charge log and the
 * power events, the collect time log and the saved timestamps, the local MAC hash (prefix) and
 * the last Wi-Fi MAC (BSSID).
 */
public class CollectorPrefs {
    private static final long HOUR = 60 * 60 * 1000L;
    private final SharedPreferences prefs;

    public CollectorPrefs(Context context) {
        prefs = context.getSharedPreferences("mpa_collector.prefs", Context.MODE_PRIVATE);
    }

    private long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    private String getString(String key) {
        return prefs.getString(key, "");
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void reset() {
        prefs.edit().clear().commit();
    }

    public boolean isStarted() {
        return prefs.getBoolean("started", false);
    }

    public void setStarted(boolean started) {
        prefs.edit().putBoolean("started", started).commit();
    }

    public boolean isFirstCollect() {
        return prefs.getBoolean("first_collect", true);
    }

    public void setFirstCollect(boolean first) {
        prefs.edit().putBoolean("first_collect", first).commit();
    }

    public int getPlugCount() {
        return prefs.getInt("plug_count", 0);
    }

    public void setPlugCount(int count) {
        prefs.edit().putInt("plug_count", count).commit();
    }

    public long getStartDelay() {
        return 24 * HOUR;
    }

    public long getMinInterval() {
        return 24 * HOUR;
    }

    public long getMaxInterval() {
        return 7 * 24 * HOUR;
    }

    public long getScheduleInterval() {
        return 3 * 24 * HOUR;
    }

    public long getAlarmDelay() {
        return 3 * 24 * HOUR;
    }

    public long getConstantInterval() {
        return 7 * 24 * HOUR;
    }

    public long getCollectInterval() {
        return getLong("collect_interval", getMinInterval());
    }

    public void setCollectInterval(long interval) {
        putLong("collect_interval", interval);
    }

    public long getFirstStartTime() {
        return getLong("first_start_time", -1);
    }

    public void setFirstStartTime(long time) {
        putLong("first_start_time", time);
    }

    public long getLastScheduleTime() {
        return getLong("last_schedule_time", -1);
    }

    public long getLastCheckTime() {
        return getLong("last_check_time", -1);
    }

    public void setLastCheckTime(long time) {
        putLong("last_check_time", time);
    }

    public void setLastCollectTime(long time) {
        putLong("last_collect_time", time);
    }

    public void setLastUploadTime(long time) {
        putLong("last_upload_time", time);
    }

    public long getLastConstantTime() {
        return getLong("last_constant_time", -1);
    }

    public void setLastConstantTime(long time) {
        putLong("last_constant_time", time);
    }

    public void setCurrentPluggedTime(long time) {
        putLong("last_plugged_time", time);
    }

    public void setLastPluggedTime(long time) {
        putLong("last_plugged_time", time);
    }

    public long getLastPluggedTime() {
        return getLong("last_plugged_time", -1);
    }

    public void setCurrentUnpluggedTime(long time) {
        putLong("last_unplugged_time", time);
    }

    public long getLastUnpluggedTime() {
        return getLong("last_unplugged_time", -1);
    }

    public String getChargeLog() {
        return getString("charge_log");
    }

    public void setChargeLog(String log) {
        putString("charge_log", log);
    }

    public String readPowerEvents() {
        return getChargeLog();
    }

    public void setPowerEvents(String events) {
        setChargeLog(events);
    }

    public String getCollectTimeLog() {
        return getString("collect_time_log");
    }

    public void setCollectTimeLog(String log) {
        putString("collect_time_log", log);
    }

    public String readSavedTimestamps() {
        return getCollectTimeLog();
    }

    public void setSavedTimestamps(String timestamps) {
        setCollectTimeLog(timestamps);
    }

    public String getIntervalLog() {
        return getString("interval_log");
    }

    public void setIntervalLog(String log) {
        putString("interval_log", log);
    }

    public String getConnectedWifiHash() {
        return prefs.getString("connected_wifi_hash", null);
    }

    public void setConnectedWifiHash(String hash) {
        putString("connected_wifi_hash", hash);
    }

    public long getConnectTime() {
        return getLong("connect_time", 0);
    }

    public void setConnectTime(long time) {
        putLong("connect_time", time);
    }

    public String getWifiMacCache() {
        return prefs.getString("wifi_mac_cache", null);
    }

    public void setWifiMacCache(String json) {
        putString("wifi_mac_cache", json);
    }

    public void setLocalMacHash(String hash) {
        putString("local_mac_hash", hash);
    }

    public String getLastWifiMac() {
        return getString("local_mac_hash");
    }

    public void setLocalMacAddress(String prefix) {
        putString("local_mac_address", prefix);
    }

    public String getLastWifiBssid() {
        return getString("local_mac_address");
    }

    public synchronized String getDeviceId() {
        String id = getString("device_id");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            putString("device_id", id);
        }
        return id;
    }

    public String getProductName() {
        return getString("product_name");
    }

    public void setProductName(String name) {
        putString("product_name", name);
    }

    public String getProductVersion() {
        return getString("product_version");
    }

    public void setProductVersion(String version) {
        putString("product_version", version);
    }

    public void setProductCode(String code) {
        putString("product_code", code);
    }

    public void setProductStage(String stage) {
        putString("product_stage", stage);
    }
}
