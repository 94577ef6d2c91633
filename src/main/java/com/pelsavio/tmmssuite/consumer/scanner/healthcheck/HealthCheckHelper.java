package com.pelsavio.tmmssuite.consumer.scanner.healthcheck;

import com.pelsavio.tmmssuite.antimalware.scan.ScanAgent;

/**
 * Tells the dashboard whether the device scan (health check) started from DeviceScanActivity is
 * under way.
 */
public class HealthCheckHelper {

    /** True from the request of a device scan until it ends. */
    public static boolean isChecking() {
        return DeviceScanActivity.scanRequested || DeviceScanActivity.scanning;
    }

    /** True while the device scan is really running. */
    public static boolean isScanning() {
        return DeviceScanActivity.scanning && ScanAgent.isScanning();
    }
}
