/*
 * Runs a VpnService that establishes a TUN interface, hands its descriptor to a native engine
 * through jni_start, and answers per-connection checks from private callbacks by forwarding them
 * to a bound IVpnService proxy. onStartCommand reads settings from intent extras.
 * startConnectionAndJni then tears down any previous session, requests the proxy bind, establishes
 * the tunnel and starts the native side, and stopConnectionAndJni undoes those steps. Addresses
 * recorded by dnsResolved supply the names looked up in checkConnection, with a read-write lock
 * between them. HTTP request URLs are cached per socket id so checkHttpResponse can report the
 * matching URL, and the status lives in the companion for VpnManager to read.
 */
package com.pelsavio.trendvpn.core

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import com.pelsavio.trendvpn.IVpnService
import com.pelsavio.trendvpn.dnscache.DnsNameCache
import com.pelsavio.trendvpn.net.FileHttpResponse
import java.io.IOException
import java.util.concurrent.locks.ReentrantReadWriteLock

class ContentShieldService : VpnService() {

    /**
     * Its ordinal travels in the EXTRA_ACTION extra, so the order of the constants is the
     * encoding: 0 stops, 1 starts.
     */
    enum class ServiceAction() {
        ACTION_STOP,
        ACTION_START
    }

    private var mConnection: ServiceConnection? = null
    internal var mTunFd: ParcelFileDescriptor? = null
    /**
     * Null until a connection assigns it, and cleared on stop; each callback reads it once into a
     * local and does nothing, or returns its default, while it is null.
     */
    @JvmField internal var mServiceProxy: IVpnService? = null

    private var mSessionName: String? = null
    private var mPkgName: String? = null
    private var mActivityName: String? = null
    private var mApps: ArrayList<String>? = null
    private var mDns: List<String>? = null

    /**
     * A fair lock that guards DnsNameCache, so lookups in checkConnection don't interleave with
     * inserts from dnsResolved.
     */
    private val mRWLock = ReentrantReadWriteLock(true)

    /**
     * Comes from EXTRA_ALLOW_APP; in needToCheckApp below API 21 it decides whether appsUid lists
     * the uids to check (true) or the uids to skip (false).
     */
    private var mAllow = true
    private var mAsync = true

    /**
     * Holds the request URL per socket id; checkHttpRequest writes it and checkHttpResponse reads
     * and removes it.
     */
    private val mSocketUrl = SparseArray<String>()
    /**
     * Handler() binds to the looper of the creating thread, and a Service is constructed on the
     * main thread, so posted work runs there.
     */
    private val mHandler = Handler()


    /**
     * On API 21 and above this returns true for every uid. Below that, the uid must be positive,
     * and the result is membership in appsUid when mAllow is true and non-membership when it is
     * false; for example, uid 10050 in the list with mAllow false gives false.
     */
    private fun needToCheckApp(uid: Int): Boolean {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) || (mAllow && uid > 0 && appsUid.contains(uid)) || (!mAllow && uid > 0 && !appsUid.contains(uid))) {
            return true
        } else {
            return false
        }
    }


    /**
     * Forwards a parsed TLS client hello only when a server name is present; proxy failures are
     * printed and dropped.
     */
    private fun clientHelloParsed(uid: Int, serverName: String?, hostName: String?) {
        try {
            val proxy = mServiceProxy
            if (serverName != null && needToCheckApp(uid) && proxy != null) {
                proxy.clientHelloParsed(uid, serverName, hostName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun checkHttpRequest(uid: Int, socketId: Int, header: String, host: String, path: String, relativePathStatus: Int): ByteArray? {
        var callbackData: ByteArray? = null
        try {
            if (needToCheckApp(uid)) {
                val hostString = host.trim()
                val pathString = path.trim()
                val url = if (pathString.isNotEmpty() && pathString != "/") {
                    "http://$hostString$pathString"
                } else {
                    "http://$hostString"
                }

                // Cache the request url for checkHttpResponse
                mSocketUrl.put(socketId, url)

                val proxy = mServiceProxy
                if (proxy != null) {
                    val record = proxy.checkHttpRequest(uid, socketId, header.trim(), url, relativePathStatus)
                    if (record != null) {
                        callbackData = FileHttpResponse.buildResponse(this, record)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return callbackData
    }

    /**
     * Takes the URL cached for this socket and removes it even when the proxy is absent, so each
     * request URL is reported at most once; without a cached URL the proxy isn't asked and the
     * result is null.
     */
    private fun checkHttpResponse(uid: Int, socketId: Int, cacheStatus: Int): ByteArray? {
        var callbackData: ByteArray? = null
        try {
            if (needToCheckApp(uid)) {
                val url = mSocketUrl.get(socketId)
                mSocketUrl.remove(socketId)

                val proxy = mServiceProxy
                if (proxy != null && url != null) {
                    val record = proxy.checkHttpResponse(uid, socketId, url, cacheStatus)
                    if (record != null) {
                        callbackData = FileHttpResponse.buildResponse(this, record)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return callbackData
    }

    /**
     * With CHECK_TCP_ONLY set, any protocol other than TCP (6) returns false before any lookup.
     * Otherwise the names cached for the IP reach the proxy as the list's toString text, or as
     * null when there are none or the IP is empty. An unchecked uid, a missing proxy or a failing
     * call all give false.
     */
    private fun checkConnection(uid: Int, ip: String?, port: Int, protocol: Int): Boolean {
        if (VpnManager.CHECK_TCP_ONLY && protocol != VpnManager.PROTOCOL_TCP) {
            return false
        }

        if (needToCheckApp(uid)) {
            var result = false
            var names: ArrayList<String>? = null

            mRWLock.readLock().lock()

            if (ip != null && !TextUtils.isEmpty(ip)) {
                names = DnsNameCache.INSTANCE.getNames(ip)
            }

            mRWLock.readLock().unlock()

            val proxy = mServiceProxy
            if (proxy != null) {
                try {
                    result = proxy.checkConnection(uid, ip, port, names?.toString(), protocol)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return result
        }
        return false
    }

    /**
     * Unlike the other checks, this asks the proxy for every uid without needToCheckApp; it gives
     * false when there is no proxy or the call throws.
     */
    private fun checkDNSQuery(uid: Int, domainName: String?): Boolean {
        try {
            val proxy = mServiceProxy
            if (proxy != null) {
                return proxy.checkDNSQuery(uid, domainName)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return false
    }

    /**
     * Records the address-to-name pair under the write lock so checkConnection can later map an IP
     * back to names; null inputs are ignored.
     */
    private fun dnsResolved(domainName: String?, address: String?) {

        if (domainName != null && address != null) {
            mRWLock.writeLock().lock()
            DnsNameCache.INSTANCE.addName(address, domainName)
            mRWLock.writeLock().unlock()
        }
    }

    /**
     * A SecurityException propagates to the caller; any other failure is logged and becomes null,
     * which startConnectionAndJni turns into a start error.
     */
    private fun startVPN(builder: VpnService.Builder): ParcelFileDescriptor? {
        return try {
            builder.establish()
        } catch (e: SecurityException) {
            throw e
        } catch (ex: Throwable) {
            Log.e(TAG, ex.toString() + "\n" + Log.getStackTraceString(ex))
            null
        }
    }

    /**
     * Binds to the component answering ACTION_SERVER inside the package from EXTRA_PACKAGENAME,
     * and mConnection must be set first. Nothing is bound when the package name is null or empty.
     */
    private fun bindServer() {
        if (mPkgName.isNullOrEmpty().not()) {
            val intent = Intent(ACTION_SERVER)
            intent.setPackage(mPkgName)
            bindService(intent, mConnection!!, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Returns the builder as configured by VpnBuilderConfig from the current session fields, MTU,
     * app list and allow mode.
     */
    private fun getMBuilder(): Builder {
        val builder = Builder()
        return VpnBuilderConfig.INSTANCE.configureBuilder(builder, this, mSessionName,
                mActivityName,
                mDns,
                MTU,
                mApps,
                mAllow)
    }

    /**
     * Order matters: the prior session is torn down first, then the proxy bind is requested, the
     * tunnel is established, and redirect ports are set before jni_start receives them. A failed
     * establish throws here, and onStartCommand then marks STATUS_START_FAIL.
     */
    private fun startConnectionAndJni() {
        stopConnectionAndJni()

        mConnection = VpnServiceConnection(this)
        bindServer()

        val tunFd = startVPN(getMBuilder())
                ?: throw Exception("Failed to create VPN tunnel")

        mTunFd = tunFd

        VpnManager.setCheckTcpOnly(true)

        // After these calls, getBlockRedirectPort(8443) and getBlockRedirectPort(443) both give
        // 443, while any other port, such as 8080, falls back to 80.
        VpnManager.setBlockPortRedirectDefault(80)
        VpnManager.setBlockPortRedirect(8443, 443)
        VpnManager.setBlockPortRedirect(443, 443)

        jni_start(Build.VERSION.SDK_INT, Process.myUid(), tunFd.fd, MTU, VpnManager.LOG_LEVEL, VpnManager.CHECK_TCP_ONLY, mAsync)
        sStatus = VpnManager.STATUS_RUNNING
    }

    /**
     * Clears mServiceProxy before unbinding so callbacks stop using it. The native engine is
     * stopped before the descriptor it was given is closed. An exception at any step skips the
     * steps after it and is only printed.
     */
    private fun stopConnectionAndJni() {
        try {
            mConnection?.let {
                mServiceProxy = null
                unbindService(it)
            }
            mConnection = null

            mTunFd?.let {
                jni_stop()
                it.close()
                mTunFd = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Posts the shutdown to the service's handler instead of running it on the calling thread.
     */
    private fun vpnExit(reason: String?) {
        Log.e(TAG, "vpn so exit for $reason")
        mHandler.post {
            StopVpnTask(this@ContentShieldService).run()
        }
    }


    /**
     * Receives the raw fd number of mTunFd; the service closes that descriptor itself in
     * stopConnectionAndJni.
     */
    private external fun jni_start(sdk: Int, uid: Int, tunFd: Int, mtu: Int, loglevel: Int, checkTcpOnly: Boolean, async: Boolean)

    private external fun jni_stop()

    override fun onCreate() {
        Log.i(TAG, "onCreate")
        // The status stays PRE_START from creation until onStartCommand either starts or fails.
        sStatus = VpnManager.STATUS_PRE_START

        // Touching VpnManager runs its initializer, which loads the native library before
        // jni_start can be called.
        VpnManager.init()
        super.onCreate()
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        super.onDestroy()

        try {
            stopConnectionAndJni()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        sStatus = VpnManager.STATUS_STOP

        mConnection = null
        // appsUid is static, so clearing it keeps one instance's uid list from carrying into the
        // next.
        appsUid.clear()

    }

    /**
     * Runs when the VPN is taken away from this app; stopSelf leads to onDestroy, which does the
     * teardown.
     */
    override fun onRevoke() {
        Log.i(TAG, "onRevoke")
        super.onRevoke()
        try {
            stopSelf()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Maps integer keys to configuration strings; an unknown key gives an empty string, not null.
     */
    private fun getStringEx(v: Int): String? {
        when (v) {
            1 -> return VpnBuilderConfig.INSTANCE.getLocalAddress()
            2 -> return VpnBuilderConfig.INSTANCE.getPeerAddress()
            11 -> return VpnManager.BLOCK_SERVER
            13 -> return "8.8.8.8"
            255 -> return "255.255.255.0"
        }
        return ""
    }

    /**
     * Looks up the redirect for a blocked port and falls back to BLOCK_REDIRECT_PORT_DEFAULT; for
     * example, 443 gives 443 after startConnectionAndJni.
     */
    private fun getBlockRedirectPort(port: Int): Int {
        return VpnManager.BLOCK_REDIRECT_PORTS.get(port, VpnManager.BLOCK_REDIRECT_PORT_DEFAULT)
    }

    /**
     * A null intent, a missing extra or an out-of-range ordinal all mean ACTION_STOP; for example,
     * 1 selects ACTION_START and 5 stays STOP. A successful start returns START_STICKY, while a
     * failed start falls through to the stop path and returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        var action = ServiceAction.ACTION_STOP

        if (intent != null) {
            val actionInt = intent.getIntExtra(EXTRA_ACTION, action.ordinal)
            if (actionInt >= 0 && actionInt < ServiceAction.values().size) {
                action = ServiceAction.values()[actionInt]
            }
        }

        Log.i(TAG, "onStartCommand $action, ver: ${VpnManager.versionName}(${VpnManager.versionCode})")

        if (action != ServiceAction.ACTION_STOP) {
            if (intent == null) {
                throw NullPointerException()
            }

            mSessionName = intent.getStringExtra(EXTRA_SESSEION_NAME)
            mPkgName = intent.getStringExtra(EXTRA_PACKAGENAME)
            mActivityName = intent.getStringExtra(EXTRA_ACTIVITY_NAME)
            mApps = intent.getStringArrayListExtra(EXTRA_APPS)
            mAsync = intent.getBooleanExtra(EXTRA_ASYNC, true)
            mAllow = intent.getBooleanExtra(EXTRA_ALLOW_APP, true)
            // A missing app list becomes empty so the builder always gets a list; mDns stays null
            // when the extra isn't sent.
            if (mApps == null) {
                mApps = ArrayList()
            }
            mDns = intent.getStringArrayListExtra(EXTRA_DNS)

            try {
                startConnectionAndJni()
                return START_STICKY
            } catch (e: Exception) {
                sStatus = VpnManager.STATUS_START_FAIL
                e.printStackTrace()
                Log.e(TAG, "Failed to start vpn service")
            }
        }

        stopConnectionAndJni()
        stopSelf()

        return START_NOT_STICKY
    }

    /**
     * Extra keys are exposed through read-only getters so VpnManager builds intents with the same
     * keys the service reads.
     */
    companion object {
        private var TAG = "ContentShieldService"
        private var ACTION_SERVER = "com.pelsavio.trendvpn.server"
        private var MTU: Int = 10000
        private var EXTRA_SESSEION_NAME: String = "extra_session_name"
        private var EXTRA_PACKAGENAME: String = "extra_package_name"
        private var EXTRA_ACTION: String = "extra_action"
        private var EXTRA_ACTIVITY_NAME: String = "extra_activity_name"
        private var EXTRA_APPS: String = "extra_apps"
        private var EXTRA_ALLOW_APP: String = "extra_allow_app"
        private var EXTRA_DNS: String = "extra_dns"
        private var EXTRA_ASYNC: String = "extra_async"
        /**
         * Shared by all instances and read by needToCheckApp.
         */
        private var sAppsUid = ArrayList<Int>()
        /**
         * Read by VpnManager.vpnStatus through the status getter.
         */
        private var sStatus = VpnManager.STATUS_STOP

        val appsUid: ArrayList<Int>
            get() = sAppsUid

        val status: Int
            get() = sStatus

        val extraSessionName: String
            get() = EXTRA_SESSEION_NAME

        val extraPackageName: String
            get() = EXTRA_PACKAGENAME

        val tag: String
            get() = TAG

        val extraAction: String
            get() = EXTRA_ACTION

        val extraActivityName: String
            get() = EXTRA_ACTIVITY_NAME

        val extraApps: String
            get() = EXTRA_APPS

        val extraAllowApp: String
            get() = EXTRA_ALLOW_APP

        val extraDns: String
            get() = EXTRA_DNS

        val extraAsync: String
            get() = EXTRA_ASYNC
    }
}
