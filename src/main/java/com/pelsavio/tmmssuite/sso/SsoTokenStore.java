package com.pelsavio.tmmssuite.sso;

import android.content.Context;
import android.content.SharedPreferences;

/** The account server's client token, the single-sign-on token, kept in the preferences file "sso_token_store". */
public class SsoTokenStore {
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("sso_token_store", Context.MODE_PRIVATE);
    }

    public static String getClientToken(Context context) {
        return prefs(context).getString("client_token", "");
    }

    public static void saveClientToken(Context context, String clientToken) {
        prefs(context).edit().putString("client_token", clientToken).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString("client_token", "");
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString("client_token", token).apply();
    }

    public static boolean isSignedIn(Context context) {
        return !getToken(context).isEmpty();
    }

    public static boolean isSsoSignedIn(Context context) {
        return isSignedIn(context);
    }
}
