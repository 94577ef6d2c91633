package com.pelsavio.mars.marssdk.scan;

/**
 * The fingerprint of an installed app the reputation query sends: package, label, version,
 * signer public-key SHA-1 chains, classes.dex digest, APK size, installer and signing schemes.
 */
public class PackageInfo {
    private String pkgName;
    private String appLabel;
    private int versionCode;
    private String pubkeySha1;
    private String dexSha1;
    private int size;
    private String pkgInstaller;
    private boolean v1Sign;
    private boolean v2Sign;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getPubkeySha1() {
        return pubkeySha1;
    }

    public void setPubkeySha1(String pubkeySha1) {
        this.pubkeySha1 = pubkeySha1;
    }

    public String getDexSha1() {
        return dexSha1;
    }

    public void setDexSha1(String dexSha1) {
        this.dexSha1 = dexSha1;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getPkgInstaller() {
        return pkgInstaller;
    }

    public void setPkgInstaller(String pkgInstaller) {
        this.pkgInstaller = pkgInstaller;
    }

    public boolean isV1Sign() {
        return v1Sign;
    }

    public void setV1Sign(boolean v1Sign) {
        this.v1Sign = v1Sign;
    }

    public boolean isV2Sign() {
        return v2Sign;
    }

    public void setV2Sign(boolean v2Sign) {
        this.v2Sign = v2Sign;
    }
}
