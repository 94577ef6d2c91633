package com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;

import com.pelsavio.tmmssuite.consumer.antitheft.snoopCamera.storage.SnoopCameraStorage;
import com.pelsavio.tmmssuite.consumer.antitheft.ui.LocationFinder;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Secret Snap: after failed unlocks (extra SnapReason) takes a photo with the front camera, keeps
 * it in SnoopCameraStorage and sends it, with where the device is, for the server to mail to the
 * owner. Shows nothing.
 */
public class CameraActivity extends Activity {
    private static final String TAG = LogTagUtil.getTag(CameraActivity.class);

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "snap, reason " + getIntent().getStringExtra("SnapReason"));
        try {
            camera = Camera.open(frontCameraId());
            camera.setPreviewTexture(new SurfaceTexture(10));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera c) {
                    releaseCamera();
                    savePhoto(data);
                    finish();
                }
            });
        } catch (Exception e) {
            Logger.error(TAG, "cannot take the photo: " + e);
            releaseCamera();
            finish();
        }
    }

    private int frontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private void savePhoto(byte[] data) {
        final File photo = new File(SnoopCameraStorage.getPhotoDir(this), System.currentTimeMillis() + ".jpeg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(data);
        } catch (Exception e) {
            Logger.error(TAG, "cannot save the photo: " + e);
            return;
        }
        final Context app = getApplicationContext();
        new LocationFinder().setTimeouts(5 * 1000, 10 * 1000).setContext(app)
                .setCallback(new LocationFinder.LocationCallback() {
                    @Override
                    public void onLocationResult(Location location, boolean providerDisabled, int method,
                            long lastLocationTs) {
                        String latitude = location != null ? String.valueOf(location.getLatitude()) : "";
                        String longitude = location != null ? String.valueOf(location.getLongitude()) : "";
                        NetworkJobManager.getInstance(app).startSendEmailOfSnoopCamera(false, photo.getPath(), "",
                                latitude, longitude, "", "");
                    }
                }).start();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }
}
