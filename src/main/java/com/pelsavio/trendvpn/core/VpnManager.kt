/*
 * Holds process-wide settings that ContentShieldService reads, loads the native library when the
 * object is first used, and turns start and stop requests into intents for the service. start asks
 * for VPN consent through VpnService.prepare, and only when consent already exists does
 * onVpnDataCallback send the ACTION_START intent with session, app list, DNS and mode extras. stop
 * sends an ACTION_STOP intent the same way.
 */
package com.pelsavio.trendvpn.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.util.Log
import android.util.SparseIntArray

object VpnManager {
    private var TAG = "VpnManager"
    var LOG_LEVEL = 5
    var CHECK_TCP_ONLY = true
    val PROTOCOL_TCP = 6
    var BLOCK_SERVER = "203.0.113.10"
    /**
     * Port-to-redirect map read by ContentShieldService.getBlockRedirectPort; entries persist
     * across sessions because the object lives as long as the process.
     */
    var BLOCK_REDIRECT_PORTS = SparseIntArray()
    var BLOCK_REDIRECT_PORT_DEFAULT = 80

    /**
     * These are the values of ContentShieldService.status.
     */
    const val STATUS_PRE_START = 1
    const val STATUS_RUNNING = 2
    const val STATUS_START_FAIL = 3
    const val STATUS_STOP = 0

    @JvmStatic
    val versionName: String
        get() = "1.2.3"

    @JvmStatic
    val versionCode: Int
        get() = 1231013

    @JvmStatic
    val vpnStatus: Int
        get() = ContentShieldService.status

    fun setBlockServer(ip: String) {
        BLOCK_SERVER = ip
    }

    fun setBlockPortRedirect(port: Int, redirectPort: Int) {
        BLOCK_REDIRECT_PORTS.put(port, redirectPort)
    }

    fun setBlockPortRedirectDefault(blockRedirectPortDefault: Int) {
        BLOCK_REDIRECT_PORT_DEFAULT = blockRedirectPortDefault
    }

    fun setCheckTcpOnly(checkTcpOnly: Boolean) {
        CHECK_TCP_ONLY = checkTcpOnly
    }

    /**
     * True only for ports 80 and 8080.
     */
    @JvmStatic
    fun isHttp(port: Int): Boolean {
        return port == 80 || port == 8080
    }

    /**
     * Runs once, on first access to the object; a failed load throws UnsatisfiedLinkError at that
     * access.
     */
    init {
        System.loadLibrary("tmvpn")
    }

    /**
     * Builds an explicit intent to the service. The activity-name extra is the runtime class name
     * of context, and the DNS extra is added only when non-null, so the service then reads null.
     */
    @JvmStatic
    fun onVpnDataCallback(context: Context,
                          sessionName: String?,
                          apps: ArrayList<String>,
                          dns: ArrayList<String>? = null,
                          allowApp: Boolean = true,
                          async: Boolean = true) {
        val intent = Intent(context, ContentShieldService::class.java)
        intent.putExtra(ContentShieldService.extraSessionName, sessionName)
        intent.putExtra(ContentShieldService.extraPackageName, context.packageName)
        intent.putExtra(ContentShieldService.extraApps, apps)
        intent.putExtra(ContentShieldService.extraActivityName, context.javaClass.name)
        intent.putExtra(ContentShieldService.extraAction, ContentShieldService.ServiceAction.ACTION_START.ordinal)
        intent.putExtra(ContentShieldService.extraAllowApp, allowApp)
        intent.putExtra(ContentShieldService.extraAsync, async)

        if (dns != null)
            intent.putExtra(ContentShieldService.extraDns, dns)
        context.startService(intent)
    }

    /**
     * The body is empty; a call only ensures the init block above has run.
     */
    internal fun init() {

    }

    fun setLogLevel(level: Int) {
        LOG_LEVEL = level
    }

    /**
     * Forwards to the full overload with async set to true.
     */
    @JvmStatic
    fun start(activity: Activity,
              requestCode: Int,
              sessionName: String?,
              apps: ArrayList<String>,
              dns: ArrayList<String>? = null,
              allowApp: Boolean = true): Boolean {
        return start(activity, requestCode, sessionName, apps, dns, allowApp, true)
    }

    /**
     * Changes the caller's apps list: in allow mode the caller's own package is removed, and
     * otherwise it is appended, so repeated calls append duplicates. Returns false when a consent
     * activity was launched or failed to launch, and true once the start intent is sent.
     */
    @JvmStatic
    fun start(activity: Activity,
              requestCode: Int,
              sessionName: String?,
              apps: ArrayList<String>,
              dns: ArrayList<String>? = null,
              allowApp: Boolean = true,
              async: Boolean = true): Boolean {
        if (allowApp) {
            apps.remove(activity.packageName)
        } else {
            apps.add(activity.packageName)
        }

        // prepare returns null when this app already holds VPN consent.
        val vpnIntent = VpnService.prepare(activity.applicationContext)

        if (vpnIntent != null) {
            try {
                activity.startActivityForResult(vpnIntent, requestCode)
            } catch (ex: Throwable) {
                Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
            }

            return false
        } else {
            Log.i(TAG, "Prepare done")
        }
        // Already prepared, start VPN service`
        VpnManager.onVpnDataCallback(activity, sessionName, apps, dns, allowApp, async)
        return true
    }

    /**
     * Uses startService with the ACTION_STOP ordinal, so a service that isn't running is created
     * just to run its stop path.
     */
    @JvmStatic
    fun stop(context: Context) {
        val intent = Intent(context, ContentShieldService::class.java)
        intent.putExtra(ContentShieldService.extraAction, ContentShieldService.ServiceAction.ACTION_STOP.ordinal)
        context.startService(intent)
    }

}
