/*
 * Rebuilds IBlockRecord objects through their Parcel constructor and makes typed arrays for
 * Parcelable readers.
 */
package com.pelsavio.trendvpn;

import android.os.Parcel;
import android.os.Parcelable;

final class IBlockRecordCreator implements Parcelable.Creator<IBlockRecord> {
    @Override
    public IBlockRecord createFromParcel(Parcel in) {
        return new IBlockRecord(in);
    }
    @Override
    public IBlockRecord[] newArray(int size) {
        return new IBlockRecord[size];
    }
}
