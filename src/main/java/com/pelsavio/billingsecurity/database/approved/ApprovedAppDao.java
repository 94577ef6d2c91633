/*
 * Declares the queries on the approved-app table: list all rows with the newest approval first,
 * insert-or-replace one row, and delete by package name.
 */
package com.pelsavio.billingsecurity.database.approved;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface ApprovedAppDao {
    @Query("SELECT * from PayGuardApprovedApp ORDER BY ApprovedDate DESC")
    List<ApprovedApp> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ApprovedApp application);

    /**
     * Removes every row with that package name, even if several rows share it under different ids.
     */
    @Query("DELETE FROM PayGuardApprovedApp where PackageName = :pkgName")
    void deleteByPackageName(String pkgName);
}
