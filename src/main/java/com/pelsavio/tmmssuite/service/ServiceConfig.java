package com.pelsavio.tmmssuite.service;

import android.content.Context;

import com.pelsavio.tmmssuite.tracker.ReferralParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Server addresses of the backend jobs. The base is read from the system property "tmms.server"
 * (tests and the README's run point it at the loopback stand-in), else http://127.0.0.1:8080.
 */
public class ServiceConfig {
    public static String BASE_URL;
    public static String HTTP_TMPN_URL;
    public static String HTTP_LICENSE_URL;
    public static String HTTP_OMEGA_URL;
    public static String HTTP_OMEGA_SERVER;
    public static String URL_OMEGA_PATH = "/omega/v1/";
    public static String PMAC_URL_FORMAT;
    public static final String SERVICE_SENDER_ID = "tmms-sender";
    public static final String JOB_EXT_REGISTER_WITH_NEW_ACCOUNT_ERROR_INTENT = "com.pelsavio.tmmssuite.start.ExtRegisterWithNewAccountRequest.erro";
    public static final Map<String, Integer> C2DM_ERROR_MAP = new HashMap<String, Integer>();
    /** Server answers retried later: HTTP 5xx, as HttpJobExcuter reports them (1000 + status). */
    public static final Set<Integer> NORMAL_RECOVERABLE_ERROR_SET = new HashSet<Integer>(Arrays.asList(1500, 1502, 1503, 1504));
    public static final Set<Integer> NEW_IAP_ERROR_CODE_SET = new HashSet<Integer>(Arrays.asList(95000501, 95000505, 98000004));
    public static final Set<String> SINGLE_JOB_SET = new HashSet<String>(Arrays.asList(
            "com.pelsavio.tmmssuite.start.GetLicenseRequest",
            "com.pelsavio.tmmssuite.start.SyncPasswordRequest",
            "com.pelsavio.tmmssuite.start.UpdateDeviceInfoRequest",
            "com.pelsavio.tmmssuite.start.C2DMRegistrationJob"));

    static {
        C2DM_ERROR_MAP.put("SERVICE_NOT_AVAILABLE", 93001001);
        C2DM_ERROR_MAP.put("ACCOUNT_MISSING", 93001002);
        C2DM_ERROR_MAP.put("AUTHENTICATION_FAILED", 93001003);
        C2DM_ERROR_MAP.put("TOO_MANY_REGISTRATIONS", 93001004);
        C2DM_ERROR_MAP.put("INVALID_SENDER", 93001005);
        C2DM_ERROR_MAP.put("PHONE_REGISTRATION_ERROR", 93001006);
        initString(null);
    }

    public static synchronized void initString(Context context) {
        BASE_URL = System.getProperty("tmms.server", "http://127.0.0.1:8080");
        HTTP_TMPN_URL = BASE_URL + "/tmpn/";
        HTTP_LICENSE_URL = BASE_URL + "/license/";
        HTTP_OMEGA_URL = BASE_URL + URL_OMEGA_PATH;
        HTTP_OMEGA_SERVER = BASE_URL.replaceFirst("^[a-z]+://", "");
        PMAC_URL_FORMAT = BASE_URL + "/pmac/upgrade?device=%s&vid=%s&mobile=%s";
    }

    public static String url(String path) {
        return BASE_URL + path;
    }

    public static String getVID(Context context) {
        return ReferralParams.getReferralCampaign(context);
    }

    public static String makeLogTag(Class<?> cls) {
        return "TMMS." + cls.getSimpleName();
    }
}
