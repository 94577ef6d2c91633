package com.pelsavio.tmmssuite.service;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Map;

/** JSON bodies of the job protocol: requests from maps, answers into the public fields of the response types below. */
public class ProtocolJsonParser {

    public static class ConfirmCommandResponse {
        public String responseCode;
        public String responseError;
        public String Command;

        @Override
        public String toString() {
            return "ConfirmCommandResponse " + responseCode + " " + responseError + " " + Command;
        }
    }

    public static class CreateCredentialResponse {
        public String credential_id;
        public String consumer_account_id;
        public String client_token;
    }

    public static class PmacUpgrateResponse {
        public String Notification;
        public String URL;
    }

    public static String genRequest(Class<?> requestClass, Map<String, String> map) {
        return genJsonObjectFromMap(map).toString();
    }

    public static JSONObject genJsonObjectFromMap(Map<String, String> map) {
        return new JSONObject(map);
    }

    public static <T> T parseResponse(Class<T> cls, String body) throws ResponseDecodingException {
        try {
            return fillParameters(cls, body, null);
        } catch (JSONException e) {
            throw new ResponseDecodingException(e);
        }
    }

    public static <T> T fillParameters(Class<T> cls, String body, Object unused) throws JSONException {
        return fillSimpleParameters(cls, body, unused);
    }

    /** Sets each public String, int, long or boolean field from the JSON member of the same name. */
    public static <T> T fillSimpleParameters(Class<T> cls, String body, Object unused) throws JSONException {
        JSONObject json = new JSONObject(body == null ? "" : body);
        try {
            T out = cls.newInstance();
            for (Field f : cls.getFields()) {
                String name = f.getName();
                if (!json.has(name) || json.isNull(name)) {
                    continue;
                }
                Class<?> type = f.getType();
                if (type == String.class) {
                    f.set(out, json.getString(name));
                } else if (type == int.class) {
                    f.setInt(out, json.getInt(name));
                } else if (type == long.class) {
                    f.setLong(out, json.getLong(name));
                } else if (type == boolean.class) {
                    f.setBoolean(out, json.getBoolean(name));
                }
            }
            return out;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
    }
}
