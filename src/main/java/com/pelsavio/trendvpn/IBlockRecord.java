/*
 * Parcelable record of a flag, a file path and a string-to-string replacement map, returned across
 * Binder by IVpnService's HTTP checks.
 */
package com.pelsavio.trendvpn;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class IBlockRecord implements Parcelable{
    public boolean assetFile;
    public String filePath;

    public Map<String,String> replaceMap;

    public static final Parcelable.Creator<IBlockRecord> CREATOR
            = new IBlockRecordCreator();

    public IBlockRecord(boolean assetFile, String filePath, Map<String,String> replaceMap) {
        this.assetFile = assetFile;
        this.filePath = filePath;
        this.replaceMap = replaceMap;
    }

    /**
     * Reads in the order writeToParcel writes: flag as int, path, entry count, then key and value
     * pairs. A count of 0 leaves replaceMap null, so an empty map comes back as null.
     */
    protected IBlockRecord(Parcel in) {
        int i = in.readInt();
        assetFile = (i > 0);
        filePath = in.readString();

        int mapsize = in.readInt();
        if(mapsize > 0) {
            replaceMap = new HashMap<>();
            for(i = 0; i < mapsize; ++i) {
                String key = in.readString();
                String value = in.readString();
                replaceMap.put(key, value);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        String output = "assetFile:" + assetFile + ", filePath:" + filePath;
        if(replaceMap != null && replaceMap.size() > 0) {
            output += "\n";
            for(String key: replaceMap.keySet()) {
                output += key + ": " + replaceMap.get(key) + "\n";
            }
        }

        return output;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(assetFile ? 1 :0);
        out.writeString(filePath);
        // The count is written even for a null map, as 0, because the reader always reads it; two
        // entries write 2 and then four strings. Iteration order does not matter since the reader
        // puts each pair.
        out.writeInt((replaceMap == null)? 0 : replaceMap.size());
        if(replaceMap != null && replaceMap.size() > 0) {
            for (String key : replaceMap.keySet()) {
                out.writeString(key);
                out.writeString(replaceMap.get(key));
            }
        }
    }
}
