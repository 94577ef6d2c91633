package com.pelsavio.tmmssuite.service;

import android.util.Base64;

import com.pelsavio.tmmssuite.prefs.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** Sends the photo taken after failed unlocks, with where it was taken, for the server to mail to the owner. */
public class SendEmailOfSnoopCameraRequest extends TmpnJob {
    private final String picPath;

    public SendEmailOfSnoopCameraRequest(Boolean isRetryWhenPossible, String picPath, String picUrl, String latitude,
            String longitude, String postalCode, String address, String jobID) {
        super(isRetryWhenPossible, "SendEmailOfSnoopCameraRequest", ServiceConfig.HTTP_TMPN_URL + "SendEmailOfSnoopCamera", jobID,
                "PictureURL", picUrl, "Latitude", latitude, "Longitude", longitude, "PostalCode", postalCode, "Address", address);
        this.picPath = picPath;
    }

    @Override
    protected void addFields(Map<String, String> map) {
        map.put("AuthKey", serviceDelegate.prefHelper.authKey());
        map.put("Email", AppPrefs.getSnoopCameraEmailAddress(serviceDelegate));
        if (picPath != null && new File(picPath).isFile()) {
            try (InputStream in = new FileInputStream(picPath)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                map.put("Picture", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
