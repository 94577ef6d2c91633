/*
 * Keeps per-package trusted and other flags, and a saved list of other apps, in the private
 * payguard_preference SharedPreferences file, reading and writing through BasePreference get and
 * set. Flag objects are created on first use, constructed with true, and cached in static maps
 * keyed by package name. hasTrustedKey and hasOtherKey only report whether such an object exists
 * in this process, and isFlagged builds on them.
 */
package com.pelsavio.billingsecurity.launcher;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.preference.BasePreference;
import com.pelsavio.tmmssuite.core.sys.preference.BooleanPreference;
import com.pelsavio.tmmssuite.core.sys.preference.IntPreference;
import com.pelsavio.tmmssuite.core.sys.preference.StringPreference;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PayGuardPreferences extends BasePreference {

    /**
     * Built on the first getInstance call from the app context held by AppContextHolder.
     */
    private static PayGuardPreferences instance;
    /**
     * Caches flag objects, not values; the values live in SharedPreferences.
     */
    private static Map<String, BooleanPreference> trustedFlags = new HashMap<String, BooleanPreference>();
    private static Map<String, BooleanPreference> otherFlags = new HashMap<String, BooleanPreference>();
    private static Map<String, BooleanPreference> unusedFlags = new HashMap<String, BooleanPreference>();

    /**
     * Entry count written by the last saveOthersApps call; loadOthersApps reads at most this many
     * keys.
     */
    public static final IntPreference OTHERS_COUNT_KEY = new IntPreference("otherscount", 0);

    private PayGuardPreferences(SharedPreferences prefs){
        super(prefs);
    }

    public static PayGuardPreferences getInstance(){
        if(instance == null){
            SharedPreferences sp = AppContextProvider.getAppContext(AppContextHolder.context)
                    .getSharedPreferences("payguard_preference", Context.MODE_PRIVATE);

            instance = new PayGuardPreferences(sp);
        }

        return instance;
    }

    /**
     * Synchronized so two callers cannot create separate flag objects for the same package.
     */
    private synchronized BooleanPreference getTrustedFlag(String packageName){
        BooleanPreference flag = trustedFlags.get(packageName);

        if (flag == null){
            flag = new BooleanPreference(packageName, true);
            trustedFlags.put(packageName, flag);
        }

        return flag;
    }

    private synchronized BooleanPreference getOtherFlag(String packageName){
        BooleanPreference flag = otherFlags.get(packageName);

        if (flag == null){
            flag = new BooleanPreference(packageName, true);
            otherFlags.put(packageName, flag);
        }

        return flag;
    }

    public void setTrusted(String packageName, boolean trust){
        BooleanPreference flag = getTrustedFlag(packageName);

        set(flag, trust);
    }

    /**
     * Becomes true once setTrusted or isTrusted has run for the package in this process; stored
     * data is not consulted, so it is false after a restart.
     */
    public synchronized boolean hasTrustedKey(String packageName){
        return trustedFlags.containsKey(packageName);
    }

    public boolean isTrusted(String packageName){
        BooleanPreference flag = getTrustedFlag(packageName);
        return get(flag).booleanValue();
    }


    public void setOther(String packageName,boolean isOther){
        BooleanPreference flag = getOtherFlag(packageName);
        set(flag,isOther);
    }

    public synchronized boolean hasOtherKey(String packageName){
        return otherFlags.containsKey(packageName);
    }

    public boolean isOther(String packageName){
        BooleanPreference flag = getOtherFlag(packageName);
        return get(flag).booleanValue();
    }

    // Each package is stored under "OthersApp<index>", with the total kept in OTHERS_COUNT_KEY.
    public synchronized void saveOthersApps(HashSet<String> othersApps){
        if(othersApps == null){
            return;
        }

        // Keys beyond the new size stay in storage: saving 5 apps and then 3 keeps OthersApp3 and
        // OthersApp4, but the count of 3 stops loadOthersApps before it reaches them.
        StringPreference perference = new StringPreference("OthersApp","");
        // One StringPreference is reused with its key changed per index; HashSet order is
        // unspecified, so an index need not match the same package across saves.
        for (int i = 0; i < othersApps.size(); i++) {
            String key = "OthersApp";
            key = key + String.valueOf(i);
            perference.setKey(key);
            String packageName = (String) othersApps.toArray()[i];
            set(perference, packageName);
        }
        set(OTHERS_COUNT_KEY, othersApps.size());
    }

    public synchronized HashSet<String> loadOthersApps(){
        HashSet<String> othersApps = new HashSet<>();
        StringPreference perference = new StringPreference("OthersApp","");
        int othersAppsCount = get(OTHERS_COUNT_KEY).intValue();
        for(int i = 0 ; i < othersAppsCount ; i++){
            String key = "OthersApp";
            key = key + String.valueOf(i);
            perference.setKey(key);
            perference.setDefaultValue("");
            String packageName = get(perference);
            // Stops at the first empty or missing entry and returns what was read so far.
            if(packageName == null || packageName.length() == 0){
                return othersApps;
            }else {
                othersApps.add(packageName);
            }
        }

        return othersApps;
    }

    /**
     * && binds tighter than ||, so this is (key known and trusted) or (key known and other);
     * checking the key first avoids creating a flag object for an unseen package.
     */
    public boolean isFlagged(String packageName){
        return hasTrustedKey(packageName) && isTrusted(packageName)
                || hasOtherKey(packageName) && isOther(packageName);

    }
}
