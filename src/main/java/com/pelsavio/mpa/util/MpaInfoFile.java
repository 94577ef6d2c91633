package com.pelsavio.mpa.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The shared file on external storage that names the app whose MPA collects on this device, as
 * "package:time". Another app's claim lapses after two days without renewal.
 */
public class MpaInfoFile {
    private static final long TIMEOUT = 2 * 24 * 60 * 60 * 1000L;

    /** Claims the file for this app and returns the claim, or null while another app holds it. */
    public static synchronized String loadInfo(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), ".mpa/mpa.info");
        String own = context.getPackageName();
        long now = System.currentTimeMillis();
        try {
            if (file.isFile()) {
                byte[] data = new byte[(int) file.length()];
                FileInputStream in = new FileInputStream(file);
                try {
                    in.read(data);
                } finally {
                    in.close();
                }
                String[] info = new String(data, "UTF-8").split(":");
                if (info.length == 2 && !own.equals(info[0]) && info[1].matches("\\d+")
                        && now - Long.parseLong(info[1]) < TIMEOUT) {
                    return null;
                }
            }
            file.getParentFile().mkdirs();
            String claim = own + ":" + now;
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(claim.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return claim;
        } catch (IOException e) {
            return null;
        }
    }
}
