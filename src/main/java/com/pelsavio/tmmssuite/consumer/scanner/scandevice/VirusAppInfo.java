package com.pelsavio.tmmssuite.consumer.scanner.scandevice;

import java.io.File;

/**
 * One risk row of the result screens: an app (type 1) or a file (type 2) with its virus name and
 * type tag ("Threat", "PUA", "Fake", "Privacy", "HIGH_PRIVACY") or its privacy leaks.
 */
public class VirusAppInfo {
    public String packageName;
    public int type;
    private String appName;
    private String filePath;
    private String installPath;
    private String summary;
    private String leak;
    private String newAddLeak;
    private int newAddPrivacyLevel;
    private String sha1;
    private String virusType;
    private String virusName;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLabel() {
        return appName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return filePath == null ? null : new File(filePath).getName();
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    /** 1 an app, 2 a file */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRiskType() {
        return type;
    }

    public void setScanType(int type) {
        this.type = type;
    }

    public String getLeakBits() {
        return leak;
    }

    public void setLeak(String leak) {
        this.leak = leak;
    }

    public String getNewAddLeakBits() {
        return newAddLeak;
    }

    public void setNewAddLeak(String newAddLeak) {
        this.newAddLeak = newAddLeak;
    }

    public int getNewAddLeakLevel() {
        return newAddPrivacyLevel;
    }

    public void setNewAddPrivacyLevel(int level) {
        this.newAddPrivacyLevel = level;
    }

    public void setSha1(String sha1) {
        this.sha1 = sha1;
    }

    public String getVirusType() {
        return virusType;
    }

    public void setVirusType(String virusType) {
        this.virusType = virusType;
    }

    public String getVirusName() {
        return virusName;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    public String getThreatLabel() {
        return virusName;
    }
}
