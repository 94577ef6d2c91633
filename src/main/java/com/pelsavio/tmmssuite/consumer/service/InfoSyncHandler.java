/*
 * Receives credential data synced from other packages, stores it through PreferenceHelper, and
 * builds the payload objects that are sent out. A sync is stored only when it comes from another
 * package and carries the same hashed account as the local one. Each non-null hashed password or
 * super key in it then overwrites the local value.
 */
package com.pelsavio.tmmssuite.consumer.service;

import android.content.Context;

import com.pelsavio.tmmssuite.core.sys.Logger;
import com.pelsavio.tmmssuite.service.InfoSyncHelper;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.Serializable;

public class InfoSyncHandler implements InfoSyncHelper {

    private static final String logTag = LogTagUtil.makeTag(InfoSyncHandler.class);

    static {
        // Registration happens as a side effect of class loading, so this class must be loaded
        // before the service needs its sync helper.
        NetworkCommunicationService.infoSyncHelper = new InfoSyncHandler();
    }

    @Override
    public void handleInfoSync(Serializable sync, Context ctx) {

        PreferenceHelper ph = PreferenceHelper.getInstance(ctx);
        InfoSyncPayload payload = (InfoSyncPayload) sync;

        // Ignore the sync sent from this package
        if (payload.getSenderPackage().equals(ctx.getPackageName())) {

            Logger.debug(logTag, "Omit the sync sent from the current package");
            return;
        }

        // Ignore the sync sent from another account
        if (!payload.getHashedAccount().equals(ph.hashedAccount())) {

            Logger.info(logTag, "Omit the sync sent from another account");
            return;
        }

        Logger.info(logTag, "Store the information from other package!");

        // Null fields are skipped, so a payload carrying only one value leaves the other stored
        // value unchanged.
        if (payload.getHashedPassword() != null) {

            ph.setHashedPassword(payload.getHashedPassword());
        }

        if (payload.getSuperKey() != null) {

            ph.setSuperKey(payload.getSuperKey());
        }
    }

    @Override
    public Serializable infoSyncFactory(String account, String sender, String hashedPw,
            String superKey) {

        return new InfoSyncPayload(account, sender, hashedPw, superKey);
    }

}
