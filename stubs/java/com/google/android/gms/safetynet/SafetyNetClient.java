// Stand-in for Google Play services' SafetyNet client: answers with an unsigned JWS whose payload tells basic integrity.
package com.google.android.gms.safetynet;

import android.os.Build;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class SafetyNetClient {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public SafetyNetApi.AttestationResponse attest(byte[] nonce, String apiKey) throws JSONException {
        boolean basicIntegrity = !(Build.TAGS != null && Build.TAGS.contains("test-keys"));
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                basicIntegrity = false;
            }
        }
        JSONObject payload = new JSONObject();
        payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
        payload.put("timestampMs", System.currentTimeMillis());
        payload.put("basicIntegrity", basicIntegrity);
        payload.put("ctsProfileMatch", basicIntegrity);
        String jws = encode("{\"alg\":\"none\"}") + "." + encode(payload.toString()) + ".";
        return new SafetyNetApi.AttestationResponse(jws);
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
