package com.pelsavio.tmmssuite.service;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * Three jobs in one, told apart by the argument count: 9 creates an account (isUi, e-mail,
 * password, first name, last name, mobile, country, opt-in, id), 3 asks whether an e-mail has an
 * account (isUi, e-mail, id), 2 has the server send the account owner the super key (isUi, id).
 */
public class GetClientAuthenticationRequest extends TmpnJob {
    private final String mode;

    public GetClientAuthenticationRequest(Object[] args) {
        super((Boolean) args[0], "GetClientAuthenticationRequest", ServiceConfig.HTTP_TMPN_URL + "GetClientAuthentication",
                (String) args[args.length - 1], fields(args));
        mode = args.length == 9 ? "register" : args.length == 3 ? "check" : "superkey";
        String name = args.length == 9 ? "start.ExtRegisterWithNewAccountRequest" : args.length == 3
                ? "start.ExtCheckAccountExistRequest" : "RetrieveSuperKeyRequest";
        onSuccessIntentAction = "com.pelsavio.tmmssuite." + name + ".succ";
        onErrorIntentAction = "com.pelsavio.tmmssuite." + name + ".erro";
    }

    private static String[] fields(Object[] args) {
        if (args.length == 9) {
            return new String[]{"Mode", "register", "Email", (String) args[1], "Password", (String) args[2], "FirstName", (String) args[3],
                    "LastName", (String) args[4], "Mobile", (String) args[5], "Country", (String) args[6], "OptIn", (String) args[7]};
        }
        return args.length == 3 ? new String[]{"Mode", "check", "Email", (String) args[1]} : new String[]{"Mode", "superkey"};
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }

    @Override
    protected Serializable onResponse(JSONObject response) {
        if (mode.equals("register")) {
            return storeLogin(response, false);
        }
        return mode.equals("check") ? response.optString("IsExist") : null;
    }
}
