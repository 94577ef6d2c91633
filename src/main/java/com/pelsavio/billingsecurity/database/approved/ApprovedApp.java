/*
 * Holds one approved app as a row of the PayGuardApprovedApp table, keyed by a string id and
 * stamped with the time it was approved. Fields are set only in the constructor and have only
 * getters, so an instance cannot change once built.
 */
package com.pelsavio.billingsecurity.database.approved;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

@Entity(tableName = "PayGuardApprovedApp")
public class ApprovedApp {
    /**
     * The id is the primary key, so inserting another row with the same id replaces the old one
     * under the DAO's REPLACE strategy.
     */
    @PrimaryKey
    @ColumnInfo(name = "_id")
    @NonNull
    private String id;
    @ColumnInfo(name = "AppName")
    private String appName;
    @ColumnInfo(name = "PackageName")
    private String packageName;
    @ColumnInfo(name = "ApprovedDate")
    private long approvedDate;

    public ApprovedApp(@NonNull String id, String appName, String packageName, long approvedDate) {
        this.id = id;
        this.appName = appName;
        this.packageName = packageName;
        this.approvedDate = approvedDate;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getApprovedDate() {
        return approvedDate;
    }
}
