package com.pelsavio.tmmssuite.service;

import java.util.Map;

/** Reports the device's location (answer to a locate command, or after a reboot). */
public class UpdateLocationRequest extends TmpnJob {
    public UpdateLocationRequest(Boolean isRetryWhenPossible, String displayName, String description, String longitude,
            String latitude, String address, String postalCode, String admArea, String country, String jobID) {
        super(isRetryWhenPossible, "UpdateLocationRequest", ServiceConfig.HTTP_TMPN_URL + "UpdateLocation", jobID,
                "DisplayName", displayName, "Description", description, "Longitude", longitude, "Latitude", latitude,
                "Address", address, "PostalCode", postalCode, "AdminArea", admArea, "Country", country);
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
    }
}
