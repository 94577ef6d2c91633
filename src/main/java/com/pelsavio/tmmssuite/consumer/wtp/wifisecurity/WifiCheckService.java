/*
 * Runs a chain of Wi-Fi safety checks each time the service is started, and reports the outcome
 * through an alert activity or a finish action. onStartCommand clears state and starts a worker
 * thread. The worker tests for a captive portal, stores encryption and SSID in AppPrefs, and then
 * posts events. The EventBus handlers onInterAccessEvent and onMessageEvent run on the main thread
 * and react to each result by starting the next stage. Stages run in this order: reachability,
 * then SSL-strip and DNS-spoofing checks, then karma detection, then ARP detection, with a
 * certificate check started alongside. Instance fields carry findings between stages, and a
 * positive finding sets the shared mitm preference that WifiSecurityState reads.
 */
package com.pelsavio.tmmssuite.consumer.wtp.wifisecurity;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pelsavio.billingsecurity.launcher.ActionEvent;
import com.pelsavio.billingsecurity.launcher.ScanTrigger;
import com.pelsavio.tmmssuite.consumer.wtp.common.WifiCheckEvent;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.arp.ArpDetector;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.cert.MalwareCertChecker;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.InternetAccessEvent;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.network.NetworkUtils;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.rougeaccess.KarmaDetectService;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.sslstrip.SslStripChecker;
import com.pelsavio.tmmssuite.consumer.wtp.wifisecurity.ui.WtpWifiAlertActivity;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.prefs.AppPrefs;
import com.pelsavio.tmmssuite.tracker.FirebaseEventTracker;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiCheckService extends Service {
    private static final String logTag = LogTagUtil.getLogTag(WifiCheckService.class);
    /**
     * Set on the worker thread when a captive portal is seen or Wi-Fi is unavailable or not
     * validated. It then skips the reachability stage, goes to the alert as an extra, and makes a
     * negative karma result show the alert instead of starting ARP detection.
     */
    private boolean captivePortal = false;
    private boolean encrypted = false;
    /**
     * googleReachable and bingReachable record that a ping_google or ping_bing result arrived
     * without starting the SSL-strip stage, not that the host answered. When both are set and an
     * unreachable event arrives, encrypt_detect is posted.
     */
    private boolean googleReachable;
    private boolean bingReachable;
    /**
     * Lets only the first reachable result start the SSL-strip and DNS checks; resetState clears
     * it for each run.
     */
    private boolean sslStripStarted;
    private ArpDetector arpDetector;
    private Intent karmaIntent;
    /**
     * Holds the latest finding type (dns_detect, karma_detect, arp_detect or ssl_strip_detect) and
     * is sent as key_mitm_type; it is empty after resetState.
     */
    private String detectReason;
    private String certIssuer;

    /**
     * Keys are probed in insertion order. Each value is a whitespace-separated list of tokens, and
     * any one of them must occur in a SOA record's data for that domain to pass.
     */
    private static Map<String, String> dnsSpoofDomains = new LinkedHashMap<>();
    private static String dnsQueryUrl;

    static {
        dnsSpoofDomains.put("www.gmail.com", "google.com dns-admin.google.com");
        dnsSpoofDomains.put("www.facebook.com", "facebook.com dns.facebook.com");
        dnsSpoofDomains.put("www.instagram.com", "facebook.com dns.facebook.com");

        // checkDnsForDomain appends the reversed in-addr.arpa name directly after name=.
        dnsQueryUrl = "https://cloudflare-dns.com/dns-query?ct=application/dns-json&type=A&name=";
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    /**
     * Ends a run in one of two ways. If ScanTrigger reports a wifi check running, it posts the
     * finish action and clears both that flag and WifiSecurityState's in-progress flag, with no
     * UI. Otherwise it opens WtpWifiAlertActivity with safe and the collected findings as extras.
     */
    private void showAlertDialog(boolean safe) {
        Logger.i(logTag, "showAlertDialog");
        if (ScanTrigger.getInstance().wifiCheckRunning) {
            Logger.i(logTag, "PayGuardChecker");
            EventBus.getDefault().post(new ActionEvent("action_payguard_wifi_check_finish"));
            ScanTrigger.getInstance().wifiCheckRunning = false;
            WifiSecurityState.setCheckInProgress(false);
        } else {
            Logger.i(logTag, "WtpWifiAlertActivity");
            Intent intent = new Intent(this, WtpWifiAlertActivity.class);
            intent.setAction("com.pelsavio.tmmssuite.action.wifi_scan_net_unsafe");
            intent.putExtra("key_wifi_status", safe);
            intent.putExtra("key_mitm_type", detectReason);
            intent.putExtra("key_wifi_captive_portal", captivePortal);
            intent.putExtra("key_cert_issuer", certIssuer);
            // A Service is not an Activity context, so starting an activity from it needs the
            // new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (RuntimeException e) {
                Logger.e("start WtpWifiAlertActivity error");
                e.printStackTrace();
            }
        }
    }

    /*
     * 1. check is domain reachable and get ipv4 address.
     * 2. do reverse query for ipv4 address with cloudflare public dns.
     * 3. check returned domain list exists. if domain exists then not spoofing, otherwise, dns spoofing.
     *
     * return bool, true if dns is spoofing, false if dns is not spoofing
     */
    private boolean checkDnsForDomain(final String domain, final String expectedReministDomains) {
        // Every early exit below returns false, so an unreachable or unresolvable domain counts as
        // not spoofed.
        if (!NetworkUtils.isHostReachable(domain)) {
            Logger.i(logTag, "checkDnsForDomain " + domain + " is not reachable");
            return false;
        }
        InetAddress address;
        try {
            // The host is taken back out of the URL returned by NetworkUtils.probeUrl and resolved
            // with the system resolver; the reverse record of this address is what gets checked.
            address = InetAddress.getByName(URI.create(NetworkUtils.probeUrl("https://" + domain)).getHost());
        } catch (UnknownHostException e) {
            Logger.i(logTag, "checkDnsForDomain " + domain + "UnknownHostException");
            return false;
        }
        Logger.i(logTag, "inetAddress for " + domain + " is " + address.toString());
        String ip = address.getHostAddress();
        Logger.i(logTag, "ip for " + domain + " is " + ip);
        byte[] addressBytes = address.getAddress();
        String failReason = "";
        // An IPv6 address has 16 bytes, so it only gets a log entry and false.
        if (addressBytes.length != 4) {
            failReason = "ip address not supported:" + ip;
        } else {
            // support only ipv4
            String cloudflareReverseUrl = NetworkUtils.probeUrl(dnsQueryUrl);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(cloudflareReverseUrl);
            for (int i = addressBytes.length - 1; i >= 0; --i) {
                stringBuilder.append(addressBytes[i] & 0xFF);
                stringBuilder.append(".");
            }
            stringBuilder.append("in-addr.arpa");
            cloudflareReverseUrl = stringBuilder.toString();

            // okhttp3 get
            Request request = new Request.Builder().url(cloudflareReverseUrl).build();
            // A new client is built for each call, and connect and read are each bounded at five
            // seconds; a timeout surfaces as IOException.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                    .readTimeout(5000L, TimeUnit.MILLISECONDS)
                    .build();
            // Declared outside the try so finally can close it on every exit, including the
            // returns inside.
            Response response = null;
            try {
                response = client.newCall(request).execute();
                if (response != null && response.code() == 200) {
                    ResponseBody body = response.body();
                    if (body != null) {
                        String resp = body.string();
                        Logger.i(logTag, "cloudflare response:" + resp);

                        try {
                            JSONObject parent = new JSONObject(resp);
                            int status = parent.getInt("Status");
                            // status = 0, Ok, status = 3, NXDOMAIN
                            if (status != 0 && status != 3) {
                                Logger.i(logTag, "cloudflare return unexpected status:" + status);
                                return false;
                            }
                            // If Authority is absent, getJSONArray throws and the catch below
                            // returns false.
                            JSONArray authority = parent.getJSONArray("Authority");
                            boolean allAuthNotContainsType6 = true;
                            for (int i = 0; i < authority.length(); i++) {
                                JSONObject authObj = authority.getJSONObject(i);
                                // type 6 is an SOA record
                                if (authObj.getInt("type") == 6) {
                                    allAuthNotContainsType6 = false;
                                    String dataStr = authObj.getString("data");
                                    boolean spoofingDns = true;
                                    for (String s : expectedReministDomains.split("\\s+")) {
                                        // if data stirng include expected remindst domain string, then is not spoofing domain
                                        if (dataStr.contains(s)) {
                                            spoofingDns = false;
                                            // not dns spoofing
                                            Logger.w(logTag, domain + " is not dns sproofing return domain:" + dataStr);
                                            break;
                                        }
                                    }
                                    if (spoofingDns) {
                                        Logger.w(logTag, domain + " is dns sproofing to:" + dataStr);
                                        FirebaseEventTracker.getInstance(this).logWifiDnsSpoofing(domain, ip, dataStr);
                                        return true;
                                    }
                                }
                            }
                            // Reached when every SOA record matched a token, or when there was no
                            // SOA record.
                            if (allAuthNotContainsType6) {
                                Logger.i(logTag, "cloudflare response have no type 6 data");
                            }
                            return false;
                        } catch (JSONException e) {
                            Logger.i(logTag, "cloudflare response parse exception");
                            return false;
                        }
                    }
                }
                // A non-200 status or a null body also gives false.
                return false;
            } catch (IOException e) {
                // Timeouts and connection failures fall through to the log below and return false.
                failReason = "cloudflare request exception";
            } finally {
                if (response != null) {
                    response.close();
                }
            }

        }
        Logger.i(logTag, failReason);
        return false;
    }

    /**
     * resetState runs on the calling thread before the worker starts, so the worker and later
     * handlers begin from cleared flags. The worker's branch sets the chain: a captive or
     * unvalidated network goes straight to encrypt_detect. Otherwise internet_access starts the
     * bing probe, while this thread probes google and posts that result with the type ping_bing.
     */
    private void checkNetworkSecurity() {
        resetState();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtils.isCaptivePortal()
                        || !NetworkUtils.isWifiAvailable(WifiCheckService.this)
                        || !NetworkUtils.isWifiValidated(WifiCheckService.this)) {
                    captivePortal = true;
                }
                // Holds whatever isCurrentWifiEncrypted returns. This value picks the argument of
                // showAlertDialog in the encrypt_detect branch.
                encrypted = NetworkUtils.isCurrentWifiEncrypted(WifiCheckService.this);
                Logger.i(logTag, "isEncrypt:" + encrypted);
                // Stored so that WifiSecurityState can read the encryption flag and the checked
                // SSID after the service has finished.
                AppPrefs.setWifiCheckEncrypt(encrypted);
                AppPrefs.setWifiCheckCurrentName(NetworkUtils.getConnectedWifiSsid(WifiCheckService.this));
                if (captivePortal) {
                    WifiSecurityState.setSafeNetwork(false);
                    EventBus.getDefault().post(new WifiCheckEvent("encrypt_detect", 0));
                } else {
                    EventBus.getDefault().post(new WifiCheckEvent("internet_access", 0));
                    boolean reachable = NetworkUtils.isHostReachable("www.google.com");
                    EventBus.getDefault().post(new InternetAccessEvent("ping_bing", reachable));
                }
                // Runs on the worker in both branches, after the events have been posted.
                checkMalwareCertificate();
            }
        }).start();
    }

    /**
     * Clears the stored mitm flag and connection count and sets encrypt back to true, so a finding
     * from an earlier run is not reported. encrypted is not cleared here because the worker
     * overwrites it.
     */
    private void resetState() {
        AppPrefs.setWifiCheckMitm(false);
        AppPrefs.setWifiCheckEncrypt(true);
        AppPrefs.setWifiConnectionNum(0);
        googleReachable = false;
        bingReachable = false;
        sslStripStarted = false;
        captivePortal = false;
        detectReason = "";
        certIssuer = "";
    }

    /**
     * Probes bing on its own thread and posts the result with the type ping_google. Together with
     * the google probe in checkNetworkSecurity, a non-captive run gets two InternetAccessEvents.
     */
    private void checkInternetAccess() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean reachable = NetworkUtils.isHostReachable("www.bing.com");
                EventBus.getDefault().post(new InternetAccessEvent("ping_google", reachable));
            }
        }).start();
    }

    private void checkMalwareCertificate() {
        Logger.i(logTag, "check malware certificate");
        MalwareCertChecker.checkCertificate(WifiCheckService.this);
    }

    /**
     * Replaces any earlier detector reference, and onDestroy stops only the latest one.
     */
    private void startArpDetection() {
        arpDetector = new ArpDetector();
        arpDetector.start(this);
    }

    /**
     * Posts exactly one dns_detect event: 1 at the first spoofed domain, or 0 when none is found.
     * The loop stops at the first hit, so later domains are skipped.
     */
    private void checkDnsSpoofing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean found = false;
                for (String domain : dnsSpoofDomains.keySet()) {
                    Logger.i(logTag, "start check DNS for " + domain);
                    if (checkDnsForDomain(domain, dnsSpoofDomains.get(domain))) {
                        found = true;
                        Logger.i(logTag, "DNS is spoofing for domain:" + domain);
                        break;
                    }
                }
                if (found) {
                    EventBus.getDefault().post(new WifiCheckEvent("dns_detect", 1));
                } else {
                    EventBus.getDefault().post(new WifiCheckEvent("dns_detect", 0));
                }
            }
        }).start();
    }

    private void startSslStripCheck() {
        // Passes the captive flag as it stands at this moment.
        SslStripChecker.checkForSslStrip(this, captivePortal);
    }

    /**
     * Sets mitm and shows the alert; ARP detection does not start on this path.
     */
    private void onKarmaDetected() {
        AppPrefs.setWifiCheckMitm(true);
        showAlertDialog(true);
    }


    /**
     * Every path that cannot start the karma service posts karma_detect 0, so onMessageEvent moves
     * on to ARP detection or the alert instead of stalling. The foreground start is used only for
     * one manufacturer, and only when foreground services are allowed and a preference is set. The
     * platform throws IllegalStateException when it refuses a background start.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void startKarmaDetectService() {
        Logger.i(logTag, "Karma detect service start.");

        if (ViewUtil.isOreoOrLater()) {
            try {
                karmaIntent = new Intent(this, KarmaDetectService.class);
                if (ViewUtil.isManufacturer("samsung") && ViewUtil.isForegroundServiceAllowed() && AppPrefs.getShowTball()) {
                    this.startForegroundService(karmaIntent);
                } else {
                    this.startService(karmaIntent);
                }
            } catch (IllegalStateException e) {
                Logger.w("Not allowed to start karma service Intent");
                EventBus.getDefault().post(new WifiCheckEvent("karma_detect", 0));
                return;
            }
            Logger.i(logTag, "Karma detect service start successfully.");
        } else {
            Logger.i(logTag, "Karma detect service start failure.");
            EventBus.getDefault().post(new WifiCheckEvent("karma_detect", 0));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.i(logTag, "onCreate");
        // In the service lifecycle onCreate runs before onStartCommand, so the handlers are
        // registered before the first worker posts.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        Logger.i(logTag, "onDestroy");
        super.onDestroy();
        // karmaIntent and arpDetector stay null if their stages never ran, so each stop is
        // guarded.
        if (karmaIntent != null) {
            this.stopService(karmaIntent);
        }
        if (arpDetector != null) {
            arpDetector.stop();
        }
        // Without unregistering, EventBus would keep the destroyed service and keep delivering
        // events to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * The first reachable result marks the network safe and starts the DNS and SSL-strip checks;
     * later results only set their flag. Example: an unreachable ping_google sets googleReachable,
     * then an unreachable ping_bing sets bingReachable, and with both set and the current event
     * unreachable, encrypt_detect is posted. A reachable event never reaches that branch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInterAccessEvent(InternetAccessEvent event) {
        Logger.d(logTag, "onInterAccessEvent: " + event.isReachable() + ";" + event.getType() + ";wifiName:" + NetworkUtils.getConnectedWifiSsid(this));
        Logger.d(logTag, "onInterAccessEvent: " + bingReachable + ";" + googleReachable);

        boolean reachable = event.isReachable();
        String type = event.getType();
        // check ssl strip
        if (reachable && !sslStripStarted) {
            sslStripStarted = true;
            WifiSecurityState.setSafeNetwork(true);
            checkDnsSpoofing();
            EventBus.getDefault().post(new WifiCheckEvent("ssl_strip_detect", 0));
        } else if (type.equals("ping_google")) {
            googleReachable = true;
        } else if (type.equals("ping_bing")) {
            bingReachable = true;
        }
        // encryption check
        if (bingReachable && googleReachable && !reachable) {
            WifiSecurityState.setSafeNetwork(false);
            EventBus.getDefault().post(new WifiCheckEvent("encrypt_detect", 0));
        }
    }

    /**
     * Dispatches each stage's result by type. dns_detect and cert_detect only store findings for
     * the alert. ssl_strip_result, karma_detect, arp_detect and encrypt_detect choose the next
     * stage or end the run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WifiCheckEvent event) {
        Logger.d(logTag, "onMessageEvent: " + event.getValue() + ";" + event.getType() + ";wifiName:" + NetworkUtils.getConnectedWifiSsid(this));

        int result = event.getValue();
        String type = event.getType();
        if (type.equals("internet_access")) {
            checkInternetAccess();
        } else if (type.equals("ssl_strip_detect")) {
            startSslStripCheck();
        } else if (type.equals("ssl_strip_result")) {
            // If an earlier stage has already set the mitm flag, the run ends with the alert;
            // otherwise karma detection follows.
            if (!AppPrefs.getWifiCheckMitm()) {
                startKarmaDetectService();
            } else {
                detectReason = "ssl_strip_detect";
                showAlertDialog(true);
            }
        } else if (type.equals("dns_detect")) {
            if (result > 0) {
                detectReason = "dns_detect";
                AppPrefs.setWifiCheckMitm(true);
            }
        } else if (type.equals("cert_detect")) {
            String issuer =  event.getCertIssuer();
            // An empty issuer keeps any issuer stored earlier.
            if (!TextUtils.isEmpty(issuer)) {
                certIssuer = issuer;
            }
        } else if (type.equals("karma_detect")) {
            if (result > 0) {
                Logger.i(logTag, "karma detect found issue");
                detectReason = "karma_detect";
                onKarmaDetected();
            } else {
                // Without a captive portal ARP detection runs next; with one, the run ends here.
                if (!captivePortal) {
                    startArpDetection();
                } else {
                    showAlertDialog(true);
                }
            }
        } else if (type.equals("arp_detect")) {
            if (result > 0) {
                detectReason = "arp_detect";
                AppPrefs.setWifiCheckMitm(true);
            }
            // The alert is shown whatever the ARP result was.
            showAlertDialog(true);
        } else if (type.equals("encrypt_detect")) {
            if (encrypted) {
                showAlertDialog(false);
            } else {
                showAlertDialog(true);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.w(logTag, "onStartCommand: " + startId);
        checkNetworkSecurity();
        // Each start re-runs the whole chain from resetState. START_NOT_STICKY stops the system
        // from recreating the service after it is killed.
        return START_NOT_STICKY;
    }
}
