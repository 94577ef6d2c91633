/*
 * Serves a small SQLite database of sign-on tokens and login flags through a content provider
 * under its own authority. A UriMatcher routes every request: "token" addresses all token rows,
 * "token/<n>" addresses one token row by _id, and "login" addresses the login table. Any other URI
 * makes the method throw IllegalArgumentException. onCreate must run before any request, because
 * that is where the matcher routes and the database helper are set up. Delete, insert and update
 * each notify observers of the URI they touched, and query registers its cursor for those
 * notifications.
 */
package com.pelsavio.tmmssuite.sso;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.core.sys.Logger;

import java.util.HashMap;

public class SsoTokenProvider extends ContentProvider {

    /**
     * This authority is separate from the isp and jp authorities that SsoMigrationHelper reads.
     */
    private static final String AUTHORITY = "com.pelsavio.tmmspersonal.apac.provider.sso";

    public static final Uri tokenUri = Uri.parse("content://" + AUTHORITY + "/token");
    public static final Uri loginUri = Uri.parse("content://" + AUTHORITY + "/login");

    /**
     * These are the match codes returned by uriMatcher for each route, and every switch below
     * branches on them.
     */
    private static final int TOKEN = 1;
    private static final int TOKEN_ID = 2;
    private static final int LOGIN = 3;

    private static final UriMatcher uriMatcher;
    /**
     * The projection maps list the only columns a query may name, each mapped to itself. A null
     * projection expands to exactly these columns.
     */
    private static final HashMap<String, String> tokenProjectionMap;
    private static final HashMap<String, String> loginProjectionMap;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        tokenProjectionMap = new HashMap<String, String>();
        tokenProjectionMap.put("_id", "_id");
        tokenProjectionMap.put("token", "token");

        loginProjectionMap = new HashMap<String, String>();
        loginProjectionMap.put("_id", "_id");
        loginProjectionMap.put("islogin", "islogin");
    }

    /**
     * The schema is version 1. Raising the version makes onUpgrade drop both tables and recreate
     * them empty, so stored tokens and login flags are lost.
     */
    private static class SsoDatabaseHelper extends SQLiteOpenHelper {
        public SsoDatabaseHelper(Context context) {
            super(context, "ssotoken.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Both value columns are NOT NULL, so inserting without "token" or "islogin" fails,
            // and db.insert then returns -1.
            db.execSQL("CREATE TABLE ssotoken (_id INTEGER PRIMARY KEY AUTOINCREMENT, token TEXT NOT NULL);");

            db.execSQL("CREATE TABLE login (_id INTEGER PRIMARY KEY AUTOINCREMENT, islogin TEXT NOT NULL);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS ssotoken;");
            db.execSQL("DROP TABLE IF EXISTS login;");
            onCreate(db);
        }
    }

    /**
     * Assigned in onCreate, so it is null until the provider has been created.
     */
    private SsoDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case TOKEN:
                count = db.delete("ssotoken", where, selectionArgs);
                break;
            case TOKEN_ID:
                // Path segment 1 is the numeric id. For example, "token/5" with where "token = ?"
                // deletes with "_id = 5 AND (token = ?)", and with an empty where it uses just
                // "_id = 5".
                String sId = uri.getPathSegments().get(1);
                count = db.delete("ssotoken", "_id = "
                        + sId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
                        selectionArgs);
                break;
            case LOGIN:
                count = db.delete("login", where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was removed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The login route is reported as a single item even though it addresses the whole table.
        switch (uriMatcher.match(uri)) {
            case TOKEN:
                return "vnd.android.cursor.dir/vnd.tmms.ssoToken";

            case TOKEN_ID:
                return "vnd.android.cursor.item/vnd.tmms.ssoToken";
            case LOGIN:
                // Login is the only non-token route, and it has no per-id form.
                return "vnd.android.cursor.item/vnd.tmms.login";

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Logger.debug("ProtectionProvider", "insert");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        switch (uriMatcher.match(uri)) {
            case TOKEN:
                rowId = db.insert("ssotoken", null, initialValues);
                // db.insert returns -1 on failure, so a positive id means the row exists. For
                // example, id 3 yields ".../token/3", and that URI is both notified and returned.
                if (rowId > 0) {
                    Uri SSOTokenUri = ContentUris.withAppendedId(tokenUri, rowId);
                    getContext().getContentResolver().notifyChange(SSOTokenUri, null);
                    return SSOTokenUri;
                }
                break;
            case LOGIN:
                rowId = db.insert("login", null, initialValues);
                if (rowId > 0) {
                    Uri loginUUri = ContentUris.withAppendedId(loginUri, rowId);
                    getContext().getContentResolver().notifyChange(loginUUri, null);
                    return loginUUri;
                }
                break;
            default:
                throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
        }

        // This is reached only when the insert on a known URI failed, for example when the
        // required column is missing.
        throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
    }

    @Override
    public boolean onCreate() {
        // "#" matches only a numeric segment, so "token/abc" gets NO_MATCH and every method throws
        // for it.
        uriMatcher.addURI(AUTHORITY, "token", TOKEN);
        uriMatcher.addURI(AUTHORITY, "token/#", TOKEN_ID);
        uriMatcher.addURI(AUTHORITY, "login", LOGIN);
        dbHelper = new SsoDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case TOKEN:
                qb.setTables("ssotoken");
                qb.setProjectionMap(tokenProjectionMap);
                break;

            case TOKEN_ID:
                qb.setTables("ssotoken");
                qb.setProjectionMap(tokenProjectionMap);
                String rowId = uri.getPathSegments().get(1);
                // SQLiteQueryBuilder joins this clause with the caller's selection using AND.
                qb.appendWhere("_id = " + rowId);
                break;

            case LOGIN:
                qb.setTables("login");
                qb.setProjectionMap(loginProjectionMap);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The sortOrder argument is not passed on, so rows come back in the database's default
        // order.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, null);

        // The notification URI lets the notifyChange calls in the write methods refresh this
        // cursor's observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        Logger.debug("ProtectionProvider", "update");
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
            case TOKEN:
                count = db.update("ssotoken", values, where, selectionArgs);
                break;

            case TOKEN_ID:
                String sId = uri.getPathSegments().get(1);
                // The where clause is built the same way as in delete: the id from the path is
                // ANDed with any caller condition.
                count = db.update("ssotoken", values, "_id = "
                        + sId + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), selectionArgs);
                break;
            case LOGIN:
                count = db.update("login", values, where, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, observers are notified whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
