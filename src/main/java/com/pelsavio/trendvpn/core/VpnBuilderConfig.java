/*
 * Fills a caller-supplied VpnService.Builder with the tunnel's session name, addresses, DNS
 * servers, routes, MTU, per-app filter and configure intent, then returns the same builder.
 * Addresses and the IPv6 switch are static fields shared through the INSTANCE singleton. The IPv6
 * branches all depend on ipv6Enabled, which starts true. On releases before Lollipop the per-app
 * list is turned into uids stored on ContentShieldService instead of being applied to the builder.
 */
package com.pelsavio.trendvpn.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.trendvpn.net.NetworkUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

public final class VpnBuilderConfig {
    /**
     * Gates three steps together: the IPv6 address, IPv6 servers among the device defaults, and
     * the IPv6 default route.
     */
    private static boolean ipv6Enabled = true;
    private static String localAddress = "10.1.10.1";
    private static String peerAddress = "10.1.10.2";
    private static String ipv6Address = "fd00:1:fd00:1:fd00:1:fd00:1";
    public static final VpnBuilderConfig INSTANCE = new VpnBuilderConfig();

    private VpnBuilderConfig() {
    }

    public final VpnService.Builder configureBuilder(VpnService.Builder builder,
            Context context, String name, String appClsName,
            List<String> dnsServers, int mtu, List<String> packages, boolean allowed) {
        // A null, empty or whitespace-only name leaves the builder's session name unset.
        boolean blankName = name == null || isBlank(name);
        if (!blankName) {
            builder.setSession(name);
            Log.i(ContentShieldService.Companion.getTag(), "Session Name: " + name);
        }
        // Prefix 32 gives the interface exactly this one IPv4 address; peerAddress is not added to
        // the builder and is only exposed through its getter.
        builder.addAddress(localAddress, 32);

        if (ipv6Enabled) {
            builder.addAddress(ipv6Address, 128);
        }

        // Configured servers are added as given, with no IPv6 filtering; the device's own servers
        // are used only when the list is null or empty.
        if (dnsServers != null && !dnsServers.isEmpty()) {
            for (String dnsServer : dnsServers) {
                Log.i(ContentShieldService.Companion.getTag(), "Add Configed Dns Server: " + dnsServer);
                builder.addDnsServer(dnsServer);
            }
        } else {
            for (InetAddress address : NetworkUtil.INSTANCE.getDnsServers(context)) {
                // With IPv6 off, any default server that is not an IPv4 address is skipped.
                if (!ipv6Enabled && !(address instanceof Inet4Address)) {
                    continue;
                }
                Log.i(ContentShieldService.Companion.getTag(), "Add Default Dns Server: " + address);
                builder.addDnsServer(address);
            }
        }

        // Prefix 0 sends all IPv4 traffic into the tunnel; the IPv6 route below does the same for
        // IPv6.
        builder.addRoute("0.0.0.0", 0);
        if (ipv6Enabled) {
            builder.addRoute("0:0:0:0:0:0:0:0", 0);
        }

        builder.setMtu(mtu);

        if (packages != null && !packages.isEmpty()) {
            Iterator<String> it = packages.iterator();
            while (it.hasNext()) {
                String pkg = it.next();
                // From Lollipop the builder filters apps itself; one flag decides allow or deny
                // for the whole list, and a package that is not installed is printed and skipped
                // so the rest still apply.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (allowed) {
                            builder.addAllowedApplication(pkg);
                        } else {
                            builder.addDisallowedApplication(pkg);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Older releases have no per-app builder calls, so each package's uid is
                    // collected instead; uids not above 0 are skipped.
                    int packageUid = NetworkUtil.INSTANCE.getPackageUid(pkg, context);
                    if (packageUid > 0) {
                        ContentShieldService.Companion.getAppsUid().add(Integer.valueOf(packageUid));
                    }
                }
                Log.d(ContentShieldService.Companion.getTag(), "Allow: " + allowed + ", pkg: " + pkg);
            }
        }

        // When appClsName names a loadable class, tapping the VPN session opens that activity; an
        // unknown class name is printed and no intent is set.
        if (!TextUtils.isEmpty(appClsName)) {
            try {
                builder.setConfigureIntent(PendingIntent.getActivity(context, 0, new Intent(context, Class.forName(appClsName)), PendingIntent.FLAG_UPDATE_CURRENT));
            } catch (ClassNotFoundException e2) {
                e2.printStackTrace();
            }
        }
        return builder;
    }

    // true when the string holds only whitespace characters
    private static boolean isBlank(String value) {
        // An empty string has no characters, so it counts as blank; isSpaceChar also catches
        // spaces such as the no-break space that isWhitespace does not.
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                return false;
            }
        }
        return true;
    }

    public final String getPeerAddress() {
        return peerAddress;
    }

    public final String getLocalAddress() {
        return localAddress;
    }
}
