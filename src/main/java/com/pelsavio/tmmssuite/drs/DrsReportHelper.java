/*
 * Builds parts of a DRS report. It records in private shared preferences when a report was saved
 * and for how many days it stays valid, RSA-encrypts text with a public key read from an asset,
 * makes HMAC-SHA256 signatures, turns nested maps and arrays into JSON, and gathers Wi-Fi details
 * with the MAC and BSSID hashed. The preferences are opened in a static initializer, and the key
 * is loaded on the first encryptRsa call and then cached.
 */
package com.pelsavio.tmmssuite.drs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.core.util.HashUtil;
import com.pelsavio.tmmssuite.util.ViewUtil;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DrsReportHelper {

    private static byte[] publicKeyPem;
    /**
     * Set once under the class lock by encryptRsa and read without the lock on later calls.
     */
    private static PublicKey publicKey;

    private static SharedPreferences drsPrefs;

    static {
        Context appContext = AppContextProvider.get(AppContextHolder.context);
        drsPrefs = appContext.getSharedPreferences("drs_preference", Context.MODE_PRIVATE);
    }

    /**
     * Writes the current time and the validity period in days in one commit and returns that
     * commit's result. The "last_report" literal is interned, so this is the same monitor that
     * isReportDue locks.
     */
    public static boolean saveReportState(int expire) {
        final String LAST_REPORT = "last_report";
        boolean result = false;
        synchronized (LAST_REPORT) {
            result = drsPrefs.edit().putLong(LAST_REPORT, System.currentTimeMillis()).putInt("expire", expire).commit();
        }

        return result;
    }

    /**
     * Both times are rounded down to local midnight, so a report is due from the start of the day
     * that is expire days after the last save. Example: a save at 15:00 on day 10 with expire 3
     * gives day 13 at 00:00, so the result is false through day 12. With nothing stored, 0 and 0
     * give a midnight near the epoch, so the result is true.
     */
    public static boolean isReportDue() {
        final String LAST_REPORT = "last_report";
        long storedTime;
        boolean result = true;
        int expire;
        synchronized (LAST_REPORT) {
            storedTime = drsPrefs.getLong(LAST_REPORT, 0L);
            expire = drsPrefs.getInt("expire", 0);
            long now = addDaysAtMidnight(System.currentTimeMillis(), 0);
            long nextReportTime = addDaysAtMidnight(storedTime, expire);

            if (now < nextReportTime) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Adds days calendar days, which may be negative or cross a month end, then truncates to
     * 00:00:00.000 in the default time zone.
     */
    public static long addDaysAtMidnight(long timestamp, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.add(Calendar.DATE, days);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime().getTime();
    }

    /**
     * The key is loaded at most once under the class lock. If loadPublicKey throws, the exception
     * propagates and the field stays null, so the next call tries again.
     */
    public static String encryptRsa(String text) throws Exception {
        if (publicKey == null) {
            synchronized (DrsReportHelper.class) {
                if (publicKey == null) {
                    publicKey = loadPublicKey();
                }
            }
        }
        return rsaEncryptChunked(publicKey, text);
    }

    /**
     * Uses the platform default charset for key and payload. Returns the Base64 MAC without line
     * breaks, or null if the algorithm is missing or the key is rejected.
     */
    public static String hmacSha256(String key, String payload) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] data = sha256_HMAC.doFinal(payload.getBytes());
            return new String(Base64.encode(data, Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;

    }

    // Encrypts the input in 245-byte blocks and concatenates the Base64 of each block
    private static String rsaEncryptChunked(PublicKey publicKey, String plainText) {
        try {
            Cipher cipher_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher_rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] inputs = plainText.getBytes("UTF-8");
            // 245 is 256 minus the 11 bytes of PKCS#1 v1.5 padding, the most one block takes with
            // a 256-byte modulus.
            int times = inputs.length / 245;
            List<String> encryptedList = new ArrayList<>();
            // Example: 600 bytes give times 2, so bytes 0-244 and 245-489 are encrypted in the
            // loop and 490-599 after it, making three pieces. Exactly 490 bytes leave an empty
            // tail, which is still encrypted as its own block, and input under 245 bytes, empty
            // included, is one block.
            if (times == 0) {
                byte[] encrypted = cipher_rsa.doFinal(inputs);
                encryptedList.add(new String(Base64.encode(encrypted, Base64.NO_WRAP)));
            } else {
                for (int i = 0; i < times; i++) {
                    byte[] encrypted = cipher_rsa
                            .doFinal(Arrays.copyOfRange(inputs, i * 245, (i + 1) * 245));
                    encryptedList.add(new String(Base64.encode(encrypted, Base64.NO_WRAP)));
                }
                byte[] encryptedTail = cipher_rsa.doFinal(Arrays.copyOfRange(inputs, times * 245, inputs.length));

                encryptedList.add(new String(Base64.encode(encryptedTail, Base64.NO_WRAP)));
            }

            // Pieces are joined with no separator; each RSA block is as long as the modulus, so
            // each piece has the same Base64 width.
            StringBuilder builder = new StringBuilder();
            for (String ele : encryptedList) {
                builder.append(ele);
            }

            return builder.toString();
        } catch (Exception e) {
            // Any encoding or cipher failure gives an empty string instead of an exception.
            e.printStackTrace();
            return "";
        }
    }

    public static String toJsonString(Map<String, Object> root) {
        try {
            JSONObject jsonObject = mapToJson(root);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * A null value leaves the key out. Arrays become a JSONArray: String elements are copied,
     * HashMap elements go through mapToJson, and any other component type gives an empty array. A
     * Map recurses through mapToJson, and any other value is put unchanged.
     */
    public static void putJsonValue(JSONObject jsonObject, String key, Object value) throws JSONException {
        if (value == null) {
            return;
        }
        if (value.getClass().isArray()) {
            JSONArray jsonArray = new JSONArray();
            int count = Array.getLength(value);
            Class type = value.getClass().getComponentType();
            if (type == String.class) {
                for (int i = 0; i < count; i++) {
                    jsonArray.put(Array.get(value, i));
                }
            } else if (type == HashMap.class) {
                for (int i = 0; i < count; i++) {
                    jsonArray.put(mapToJson((Map) Array.get(value, i)));
                }
            }
            jsonObject.put(key, jsonArray);
        } else if (value instanceof Map) {
            jsonObject.put(key, mapToJson((Map) value));
        } else {
            jsonObject.put(key, value);
        }
    }

    public static JSONObject mapToJson(Map<String, ? extends Object> items) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key : items.keySet()) {
            Object value = items.get(key);
            putJsonValue(jsonObject, key, value);
        }

        return jsonObject;
    }

    /**
     * Reads the whole asset, strips the PEM header, footer and all whitespace, and Base64-decodes
     * the rest as an X.509 key spec for an RSA KeyFactory.
     */
    public static PublicKey loadPublicKey() throws Exception {
        Context context = AppContextProvider.get(AppContextHolder.context);
        AssetManager am = context.getAssets();
        String fileName = "prod.publickey.1.1.pem";
        String folder = "drs";
        InputStream is = am.open(folder + "/" + fileName);
        publicKeyPem = new byte[is.available()];
        is.read(publicKeyPem);
        is.close();

        String publicKeyPEM = new String(publicKeyPem).replace("-----BEGIN PUBLIC KEY-----", "");
        publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");
        publicKeyPEM = publicKeyPEM.replaceAll("\\s", "");
        byte[] binpublicKeyPem = Base64.decode(publicKeyPEM, Base64.NO_WRAP);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec spec = new X509EncodedKeySpec(binpublicKeyPem);
        return kf.generatePublic(spec);
    }

    public static List<Map<String, String>> collectNetworkInfo(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // The list holds one map, for the current Wi-Fi connection, with type "1".
        List<Map<String, String>> result = new ArrayList<>(1);

        Map<String, String> resultMap = new HashMap<>();
        resultMap.put("type", "1");

        String mac = ViewUtil.getMacAddress(context);
        // The MAC and the BSSID go into the map only as SHA-1 hashes made by HashUtil.
        resultMap.put("mac", HashUtil.hash(mac, "SHA-1"));

        resultMap.put("ipv4", ViewUtil.formatIpAddress(info.getIpAddress()));
        String bssid = info.getBSSID();
        // A null BSSID is replaced by an empty string, so the hash is taken of a string rather
        // than of null.
        if (bssid != null) {
            bssid = bssid.toUpperCase();
        } else {
            bssid = "";
        }
        resultMap.put("gateway_bssid", HashUtil.hash(bssid, "SHA-1"));
        String oui = null;
        // Example: "AA:BB:CC:DD:EE:FF" yields "AA:BB:CC". A short or empty MAC stores null, and
        // putJsonValue then leaves "oui" out of the JSON.
        if (!TextUtils.isEmpty(mac) && mac.length() >= 8) {
            oui = mac.substring(0, 8);
        }
        resultMap.put("oui", oui);

        // Values the method does not collect are empty strings, so unlike a null oui they still
        // appear in the JSON.
        resultMap.put("ipv6", "");
        resultMap.put("gateway_mac", "");
        resultMap.put("gateway_oui", "");

        result.add(resultMap);

        Logger.log("DRSReportRequest", "ip: " + ViewUtil.formatIpAddress(info.getIpAddress()));
        Logger.log("DRSReportRequest", "mac: " + mac);
        Logger.log("DRSReportRequest", "bssid: " + bssid);
        return result;
    }

}
