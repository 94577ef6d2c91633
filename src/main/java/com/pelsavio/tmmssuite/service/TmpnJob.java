package com.pelsavio.tmmssuite.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON POST job of the device/account API (ServiceConfig.HTTP_TMPN_URL) or the licence API
 * (HTTP_LICENSE_URL): string fields out, an object with "responseCode" back ("200" = done, else
 * the error code the job fails with).
 */
public abstract class TmpnJob extends HTTPPostJob {
    private final String[] fields;

    /** fields: name, value, name, value ... sent besides UniqueID. */
    public TmpnJob(Boolean isRetryWhenPossible, String name, String url, String jobID, String... fields) {
        super(isRetryWhenPossible, !isRetryWhenPossible, true, "com.pelsavio.tmmssuite.start." + name,
                "com.pelsavio.tmmssuite." + name + ".succ", "com.pelsavio.tmmssuite." + name + ".erro", url, jobID);
        this.fields = fields;
    }

    /** Fields known only when the job runs. */
    protected void addFields(Map<String, String> map) {
    }

    /** Reads the answer; what it returns goes out with the success broadcast. */
    protected Serializable onResponse(JSONObject response) throws JSONException {
        return null;
    }

    @Override
    protected String genRequestString() throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        map.put("UniqueID", serviceDelegate.prefHelper.uid());
        for (int i = 0; i + 1 < fields.length; i += 2) {
            map.put(fields[i], fields[i + 1]);
        }
        addFields(map);
        return ProtocolJsonParser.genRequest(getClass(), map);
    }

    @Override
    protected String processResponseBody(String body) throws JSONException, ServiceErrorException {
        JSONObject response = new JSONObject(body);
        String code = response.optString("responseCode");
        if (!"200".equals(code)) {
            throw new ServiceErrorException(Integer.parseInt(code));
        }
        JobResult<Serializable> result = new JobResult<Serializable>();
        result.result = onResponse(response);
        onSuccess(result);
        serviceDelegate.jobStore.deleteJob(jobID);
        return code;
    }

    protected static NetworkJobManager.LicenseInformation licenseOf(JSONObject o) {
        return new NetworkJobManager.LicenseInformation(o.optString("LicenseStatus"), o.optString("BizType"),
                o.optString("ExpireDate"), o.optString("AutoRenew"), o.optString("IAPOrderID"));
    }

    /** Keeps what a sign-in answers: auth key, account, super key and licence (isGlobal: for this session only). */
    protected NetworkJobManager.LicenseInformation storeLogin(JSONObject o, boolean isGlobal) {
        NetworkJobManager.LicenseInformation ls = licenseOf(o);
        storeAuthKey(isGlobal, o.optString("AuthKey"));
        storeAccount(isGlobal, o.optString("Account"));
        storeAccountId(isGlobal, o.optString("AccountID"));
        storeSuperKey(isGlobal, o.optString("SuperKey"));
        storeLicenseInfo(isGlobal, ls);
        storeIsFinishRegister(isGlobal, true);
        return ls;
    }
}
