package com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.storage;

import android.content.Context;

import java.io.File;

/**
 * Where Secret Snap keeps its photos (name.jpeg): the app's folder on external storage, or its
 * internal files folder when no external storage is mounted.
 */
public class SnoopCameraStorage {
    public static File getPhotoDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "SecretSnap");
        dir.mkdirs();
        return dir;
    }
}
