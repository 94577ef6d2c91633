package com.pelsavio.tmmssuite.license;

import android.content.Context;

import com.pelsavio.tmmssuite.feature.FeatureGate;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import java.util.Date;

/** The license source LicenseFacade asks: feature states, license changes and expiry. */
public interface LicenseAdapterApi {
    FeatureGate.FeatureState checkFeature(FeatureGate.FeatureType feature, Context context);

    Object setLicenseFromArgs(Object... args);

    void requestLicense();

    boolean isExpired();

    Object getLicenseStatusFromArgs(Object... args);

    Date getExpireDate(Object... args);

    Date parseExpireDate(NetworkJobManager njm);
}
