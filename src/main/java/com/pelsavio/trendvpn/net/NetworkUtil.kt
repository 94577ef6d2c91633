/*
 * Chooses the DNS servers for the VPN and provides helpers for package UIDs and system properties.
 * getDnsServers takes up to two servers from preferences and tops up from getSystemDnsServers when
 * at most one was accepted. Every candidate is dropped if it is loopback or wildcard, or if it is
 * IPv6 while the ip6 preference is off. When lan, filter and use_hosts are all enabled,
 * replaceLocalDnsServers swaps servers that sit on a local subnet for public ones.
 * getSystemDnsServers reads link properties on API 26 and later, and getSystemProperty before
 * that.
 */
package com.pelsavio.trendvpn.net

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.math.BigInteger
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

object NetworkUtil {
  private val TAG = "TrendVpn.Util"

  /**
   * Result order is the dns preference, then dns2, then system entries not already present. dns
   * and dns2 are not checked against each other, so equal values appear twice.
   */
  fun getDnsServers(context: Context): List<InetAddress> {
    val out = ArrayList<InetAddress>()
    val def_dns =
        getSystemDnsServers(
            context
        )
    val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    val useIPv6 = prefs.getBoolean("ip6", true)
    val vpnDnsServer1 = prefs.getString("dns", null)
    val vpnDnsServer2 = prefs.getString("dns2", null)

    Log.i(
        TAG, "DefaultDNS " + def_dns + ", DNS in Default Preferences " + vpnDnsServer1 +
                    ", " + vpnDnsServer2
    )

    try {
      if (vpnDnsServer1 != null) {
        // A literal address is parsed without a lookup. If parsing or resolution fails, the
        // exception is swallowed and the entry is skipped.
        val dns: InetAddress = InetAddress.getByName(vpnDnsServer1)
        if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress)
          if (useIPv6 || dns is Inet4Address)
            out.add(dns)
      }
    } catch (ignored: Throwable) {
    }

    try {
      if (vpnDnsServer2 != null) {
        val dns: InetAddress = InetAddress.getByName(vpnDnsServer2)
        if (!dns.isLoopbackAddress && !dns.isAnyLocalAddress)
          if (useIPv6 || dns is Inet4Address)
            out.add(dns)
      }
    } catch (e: Throwable) {
      Log.e(TAG, e.toString() + "\n" + Log.getStackTraceString(e))
    }

    // The fallback runs when zero or one preferred server was accepted. For example, with only dns
    // set, the result holds that server plus up to three system entries.
    if (out.size <= 1) {
      for (def in def_dns) {
        try {
          val ddns: InetAddress = InetAddress.getByName(def)
          if (!out.contains(ddns))
            if (!ddns.isLoopbackAddress && !ddns.isAnyLocalAddress)
              if (useIPv6 || ddns is Inet4Address)
                out.add(ddns)
        } catch (e: Throwable) {
          Log.e(TAG, e.toString() + "\n" + Log.getStackTraceString(e))
        }
      }
    }

    val useLocalProxy = prefs.getBoolean("lan", false)
    val useHosts = prefs.getBoolean("filter", false) && prefs.getBoolean("use_hosts", false)
    if (useLocalProxy && useHosts) {
      replaceLocalDnsServers(out, useIPv6)
    }
    return out
  }

  // Swaps DNS servers that sit on a local interface's subnet for public ones
  private fun replaceLocalDnsServers(dnsList: ArrayList<InetAddress>, withIPv6: Boolean) {
    val internalDnsServers = ArrayList<InetAddress>()
    try {
      val addressIterator = NetworkInterface.getNetworkInterfaces()
      while (addressIterator != null && addressIterator.hasMoreElements()) {
        val intf = addressIterator.nextElement()
        if (intf != null && intf.isUp && !intf.isLoopback) {
          val interfaceAddresses = intf.interfaceAddresses
          if (interfaceAddresses != null) {
            for (interfaceAddress in interfaceAddresses) {
              val netAddr = interfaceAddress.address
              // Address bytes are read as an unsigned integer, and the mask is -1 shifted left by
              // (address bits - prefix length). For a /24 IPv4 interface the shift is 8, so only
              // the top 24 bits are compared and a server on the same network matches.
              val netAddrInteger = BigInteger(1, netAddr.address)

              val prefixLen = interfaceAddress.networkPrefixLength
              val shift = netAddr.address.size * 8 - prefixLen
              val netMaskInteger = BigInteger.valueOf(-1L).shiftLeft(shift)
              for (dns in dnsList) {
                // Only addresses of the same length are compared, so IPv4 (4 bytes) is never
                // matched against IPv6 (16 bytes).
                if (netAddr.address.size == dns.address.size) {
                  val dnsInteger = BigInteger(1, dns.address)
                  if (netAddrInteger.and(netMaskInteger) == dnsInteger.and(netMaskInteger)) {
                    Log.i(TAG, "Local DNS server $netAddr/$prefixLen, dns $dns")
                    internalDnsServers.add(dns)
                  }
                }
              }
            }
          }
        }
      }
    } catch (e: Throwable) {
      Log.e(TAG, e.toString() + "\n" + Log.getStackTraceString(e))
    }

    val exDnsServers = ArrayList<InetAddress>()
    val exIPv6DnsServers = ArrayList<InetAddress>()
    try {
      exDnsServers.add(InetAddress.getByName("8.8.8.8"))
      exDnsServers.add(InetAddress.getByName("8.8.4.4"))
      if (withIPv6) {
        exIPv6DnsServers.add(InetAddress.getByName("2001:4860:4860::8888"))
        exIPv6DnsServers.add(InetAddress.getByName("2001:4860:4860::8844"))
      }
    } catch (e: Throwable) {
      Log.e(TAG, e.toString() + "\n" + Log.getStackTraceString(e))
    }

    // Each local server is removed, and the next unused public address of its family is appended
    // at the end. After a family's two replacements are used, further local servers of that family
    // are removed with nothing added. IPv6 ones get no replacement when withIPv6 is false.
    for (dns in internalDnsServers) {
      dnsList.remove(dns)
      if (dns is Inet4Address) {
        if (!exDnsServers.isEmpty()) {
          dnsList.add(exDnsServers[0])
          exDnsServers.removeAt(0)
        }
      } else if (!exIPv6DnsServers.isEmpty()) {
        dnsList.add(exIPv6DnsServers[0])
        exIPv6DnsServers.removeAt(0)
      }
    }
  }

  /**
   * Returns exactly three strings: the first two system servers, with fixed defaults for any that
   * are absent or empty, and then a fixed third address.
   */
  private fun getSystemDnsServers(context: Context): List<String> {
    val dns: MutableList<String> = java.util.ArrayList<String>()
    var dns1: String? = null
    var dns2: String? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val connMgr =
          context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      val activeNetwork = connMgr.activeNetwork
      if (activeNetwork != null) {
        val linkProperties = connMgr.getLinkProperties(activeNetwork)
        if (linkProperties != null) {
          val dnsServers = linkProperties.dnsServers
          if (dnsServers != null) {
            dns1 = if (dnsServers.size > 0) dnsServers[0].hostAddress else null
            if (dnsServers.size > 1)
              dns2 = dnsServers[1].hostAddress
            for (dnsIP in dnsServers) {
              Log.i(TAG, "DNS in Link Properties: ${dnsIP.hostAddress}")
            }
          }
        }
      }
    } else {
      dns1 = getSystemProperty("net.dns1")
      dns2 = getSystemProperty("net.dns2")
    }
    dns.add(
        if (TextUtils.isEmpty(dns1)) "8.8.8.8" else dns1!!
    )
    dns.add(
        if (TextUtils.isEmpty(dns2)) "8.8.4.4" else dns2!!
    )
    dns.add("9.9.9.9")
    return dns
  }

  /**
   * Returns -1 when the package is not installed or has no application info.
   */
  fun getPackageUid(pkg: String, context: Context): Int {
    var uid = -1
    try {
      val info = context.packageManager.getPackageInfo(pkg, PackageManager.GET_META_DATA)
      uid = info.applicationInfo?.uid ?: -1
    } catch (ignored: PackageManager.NameNotFoundException) {
    }

    return uid
  }

  fun getSystemProperty(name: String): String {
    // The reflection result is used when it is non-null. The shell command runs only when
    // reflection throws or yields null.
    return getPropByReflection(name) ?: readPropFromShell(name)
  }

  fun readPropFromShell(name: String): String {
    var propString = ""
    var isr: InputStreamReader? = null
    var br: BufferedReader? = null
    try {
      // Output lines are joined without separators. On an exception, whatever was read up to that
      // point is returned.
      val process = Runtime.getRuntime().exec("getprop $name")
      isr = InputStreamReader(process.inputStream)
      br = BufferedReader(isr)
      var aProp = br.readLine()
      while (aProp != null) {
        Log.d(TAG, "getprop by cmd, $name: $aProp")
        propString += aProp
        aProp = br.readLine()
      }
    } catch (ignored: Exception) {
    } finally {
      // Each close has its own try, so a failing close does not skip the other one.
      try {
        isr?.close()
      } catch (ignored: Exception) {
      }

      try {
        br?.close()
      } catch (ignored: Exception) {
      }
    }

    return propString
  }

  fun getPropByReflection(name: String): String? {
    var propString: String? = null
    try {
      // SystemProperties is reached through reflection. get(key, default) is static, so the
      // receiver passed to invoke is not used, and the default is null.
      val c = Class.forName("android.os.SystemProperties")
      val get = c.getMethod("get", String::class.java, String::class.java)
      propString = get.invoke(c, name, null) as String

      // If invoke yields null, the cast to String throws, the exception is caught, and null is
      // returned so getSystemProperty falls back to the shell.
      Log.d(TAG, "getprop by reflect, $name: $propString")
    } catch (ignored: Exception) {
    }

    return propString
  }
}
