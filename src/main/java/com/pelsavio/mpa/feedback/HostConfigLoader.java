package com.pelsavio.mpa.feedback;

import com.pelsavio.mpa.feedback.FeedbackManager.FeedbackSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the feedback server settings in FeedbackPrefs: the locale table goes in as a JSON object
 * keyed "language_COUNTRY"; on load, language-only entries also fill the per-language map.
 */
class HostConfigLoader {

    static void apply(FeedbackSettings settings, FeedbackPrefs prefs) {
        JSONObject map = new JSONObject();
        try {
            for (Map.Entry<Locale, String> e : settings.localizedUrls.entrySet()) {
                map.put(e.getKey().getLanguage() + "_" + e.getKey().getCountry(), e.getValue());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs.setSpnCertFilePath(settings.certPath);
        prefs.setSpnUrlMap(map.toString());
        prefs.setDefaultUrl(settings.defaultUrl);
    }

    static FeedbackSettings load(FeedbackPrefs prefs) {
        FeedbackSettings settings = new FeedbackSettings();
        settings.setCertPath(prefs.getSpnCertFilePath());
        settings.setDefaultUrl(prefs.getDefaultUrl());
        try {
            JSONObject map = new JSONObject(prefs.getSpnUrlMap().isEmpty() ? "{}" : prefs.getSpnUrlMap());
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                String[] parts = key.split("_", -1);
                String url = map.getString(key);
                settings.putLocalizedUrl(new Locale(parts[0], parts.length > 1 ? parts[1] : ""), url);
                if (parts.length < 2 || parts[1].isEmpty()) {
                    settings.urlMap.put(parts[0], url);
                }
            }
        } catch (JSONException e) {
            // A broken table leaves only the default URL.
        }
        return settings;
    }
}
