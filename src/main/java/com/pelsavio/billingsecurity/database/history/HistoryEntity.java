package com.pelsavio.billingsecurity.database.history;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.UUID;

/**
 * One Pay Guard check. The status columns hold bit flags: Wi-Fi issues, device integrity, app
 * threats (1 ransomware, 2 malware, 4 fake, 8 PUA) and the overlay type.
 */
@Entity(tableName = "PayGuardHistory")
public class HistoryEntity {
    @PrimaryKey
    @ColumnInfo(name = "_id")
    @NonNull
    private String id;
    @ColumnInfo(name = "PackageName")
    private String packageName;
    @ColumnInfo(name = "AppName")
    private String appName;
    @ColumnInfo(name = "WifiStatus")
    private int wifiStatus;
    @ColumnInfo(name = "DeviceStatus")
    private int deviceStatus;
    @ColumnInfo(name = "AppStatus")
    private int appStatus;
    @ColumnInfo(name = "OverlayType")
    private int overlayType;
    @ColumnInfo(name = "CheckDate")
    private long checkDate;

    public HistoryEntity(@NonNull String id, String packageName, String appName, int wifiStatus, int deviceStatus, int appStatus, int overlayType, long checkDate) {
        this.id = id;
        this.packageName = packageName;
        this.appName = appName;
        this.wifiStatus = wifiStatus;
        this.deviceStatus = deviceStatus;
        this.appStatus = appStatus;
        this.overlayType = overlayType;
        this.checkDate = checkDate;
    }

    @Ignore
    public HistoryEntity(String packageName, String appName, int wifiStatus, int deviceStatus, int appStatus, int overlayType, long checkDate) {
        this(UUID.randomUUID().toString(), packageName, appName, wifiStatus, deviceStatus, appStatus, overlayType, checkDate);
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getLabel() {
        return appName;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    public int getPuaCount() {
        return wifiStatus;
    }

    public int getWifiRisk() {
        return wifiStatus;
    }

    public int getDeviceStatus() {
        return deviceStatus;
    }

    public int getFakeCount() {
        return deviceStatus;
    }

    public int getDeviceRisk() {
        return deviceStatus;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public int getRansomwareCount() {
        return appStatus;
    }

    public int getAppRisk() {
        return appStatus;
    }

    public int getOverlayType() {
        return overlayType;
    }

    public int getMalwareCount() {
        return overlayType;
    }

    public int getOverlayRisk() {
        return overlayType;
    }

    public long getCheckDate() {
        return checkDate;
    }

    public long getTimestamp() {
        return checkDate;
    }
}
