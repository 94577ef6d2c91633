package com.pelsavio.tmmssuite.service;

import java.io.Serializable;
import java.util.Comparator;

/** A device holding a licence seat, as ExtGetTransferLicenseListRequest lists it. */
public class TransferableDeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    public String DisplayName, ExpirationDate, LicenseGUID, PID, ProductName, SalesItemSubID, Serial, TransferType, URL, UniqueID, VID;
    public boolean IsAvailbleSeat;

    /** Mobile editions have "MS" product ids. */
    public boolean isMobileDevice() {
        return PID != null && PID.startsWith("MS");
    }

    /** A licence of the desktop suite, listed under its serial. */
    public boolean isTiLicense() {
        return !isMobileDevice() && Serial != null && Serial.length() > 0;
    }

    public void makeSureStringNotNull() {
        for (java.lang.reflect.Field f : getClass().getFields()) {
            try {
                if (f.getType() == String.class && f.get(this) == null) {
                    f.set(this, "");
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return DisplayName + " " + ProductName + " " + Serial + " " + PID + " " + UniqueID;
    }

    public static class DisplayComparator implements Comparator<TransferableDeviceInfo> {
        @Override
        public int compare(TransferableDeviceInfo a, TransferableDeviceInfo b) {
            int c = String.valueOf(a.ProductName).compareTo(String.valueOf(b.ProductName));
            return c != 0 ? c : String.valueOf(a.DisplayName).compareTo(String.valueOf(b.DisplayName));
        }
    }
}
