/*
 * Runnable that stops the VPN for the given service through VpnManager.stop, printing and
 * swallowing any exception so it never escapes run.
 */
package com.pelsavio.trendvpn.core;

final class StopVpnTask implements Runnable {
    final ContentShieldService service;

    StopVpnTask(ContentShieldService contentShieldService) {
        this.service = contentShieldService;
    }

    public final void run() {
        try {
            VpnManager.stop(this.service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
