package com.pelsavio.tmmssuite.consumer.antitheft.wipe;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.pelsavio.tmmssuite.core.app.AppContextHolder;
import com.pelsavio.tmmssuite.core.sys.AppContextProvider;
import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminUtil;
import com.pelsavio.tmmssuite.prefs.AppPrefs;

/**
 * The remote wipe: a factory reset through device admin. Without device admin the pending wipe
 * (need_wipe) stays set and is tried again when MainService starts.
 */
public class WipeExecutor {
    public static void startWipe() {
        Context context = AppContextProvider.getContext(AppContextHolder.appContext);
        AppPrefs.init(context);
        if (!DeviceAdminUtil.isAdminActive(context)) {
            Logger.warn("WipeExecutor", "device admin is not active, wipe postponed");
            return;
        }
        AppPrefs.setNeedWipe(false);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
    }
}
