package com.pelsavio.tmmssuite.service;

import android.content.Context;

import java.io.Serializable;

/** Handles the account data another edition of the app sends with action com.pelsavio.tmms.syncInfo. */
public interface InfoSyncHelper {
    void handleInfoSync(Serializable data, Context context);

    Serializable infoSyncFactory(String account, String sender, String hashedPw, String superKey);
}
