package com.pelsavio.billingsecurity.overlaydetect;

/**
 * The overlay last found over a protected app and whether its alert is showing.
 */
public class OverlayState {

    private String packageName;
    private String label;
    private String baseProcess;
    private boolean detected;
    private boolean alertShowing;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setBaseProcess(String baseProcess) {
        this.baseProcess = baseProcess;
    }

    public boolean isDetected() {
        return detected;
    }

    public void setDetected(boolean detected) {
        this.detected = detected;
    }

    public boolean isAlertShowing() {
        return alertShowing;
    }

    public void setAlertShowing(boolean alertShowing) {
        this.alertShowing = alertShowing;
    }

    public void reset() {
        packageName = null;
        label = null;
        baseProcess = null;
        detected = false;
        alertShowing = false;
    }
}
