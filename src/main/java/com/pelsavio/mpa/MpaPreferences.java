package com.pelsavio.mpa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device-wide MPA values in "mpa.prefs": a GUID made once for this install, and the cloud schema
 * ids of the two kinds of upload (from FeedbackParams.urls).
 */
public class MpaPreferences {
    private final SharedPreferences prefs;

    public MpaPreferences(Context context) {
        prefs = context.getSharedPreferences("mpa.prefs", Context.MODE_PRIVATE);
    }

    public synchronized String getProductGuid() {
        String guid = prefs.getString("product_guid", "");
        if (guid.isEmpty()) {
            guid = UUID.randomUUID().toString();
            prefs.edit().putString("product_guid", guid).commit();
        }
        return guid;
    }

    void setSchemaIds(String platinumSchemaId, String productSchemaId) {
        prefs.edit().putString("platinum_schema_id", platinumSchemaId).putString("product_schema_id", productSchemaId).commit();
    }

    public String getPlatinumSchemaId() {
        return prefs.getString("platinum_schema_id", "");
    }

    public String getProductSchemaId() {
        return prefs.getString("product_schema_id", "");
    }
}
