/*
 * Serves a SQLite database as an Android ContentProvider whose whole setup lives in one DataMap of
 * keyed parameters. onCreate builds the map with createParams, lets configure fill it, and creates
 * a DatabaseHelper from the configured path, version and cursor factory. Each of query, insert,
 * update and delete first maps the URI to a table index; a known table gets the plain
 * SQLiteDatabase call, otherwise a per-operation UriMatcher picks an Action from a parallel array,
 * which receives the database and arguments through the same map and leaves its result there. The
 * entry points are synchronized because those argument and result entries are shared scratch
 * space.
 */
package com.pelsavio.tmmssuite.core.sys.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.pelsavio.tmmssuite.core.base.Action;
import com.pelsavio.tmmssuite.core.base.DataKey;
import com.pelsavio.tmmssuite.core.base.DataMap;

import java.util.HashMap;
import java.util.MissingResourceException;

public class SqliteProvider extends ContentProvider
{
    /**
     * Creates and upgrades the database from entries in the provider's params, so configure must
     * have set them before the first getReadableDatabase or getWritableDatabase call.
     */
    private class DatabaseHelper extends SQLiteOpenHelper
    {

        public void onCreate(SQLiteDatabase sqlitedatabase)
        {
            // Runs the creation statements in array order, so statements that depend on earlier
            // tables must come later.
            String creationSqls[] = params.get(creationSqlsKey);
            int count = creationSqls.length;
            for(int j = 0; j < count; j++)
            {
                sqlitedatabase.execSQL(creationSqls[j]);
            }
        }

        public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion, int newVersion)
        {
        	
            // The upgrade action sees the open database and both versions under databaseKey,
            // oldVersionKey and newVersionKey, which are removed afterwards; without an action
            // every upgrade throws UnsupportedOperationException.
            Action action = params.get(upgradeActionKey);
            if(action != null)
            {
                params.set(databaseKey, sqlitedatabase);
                params.set(oldVersionKey, Integer.valueOf(oldVersion));
                params.set(newVersionKey, Integer.valueOf(newVersion));
                action.setData(params);
                action.execute();
                action.release();
                params.del(databaseKey);
                params.del(oldVersionKey);
                params.del(newVersionKey);
            } else
            {
                throw new UnsupportedOperationException("Upgrade database " + params.get(dbPathKey) + " is unsupported");
            }
        }

        public DatabaseHelper(Context context, String dbPath, android.database.sqlite.SQLiteDatabase.CursorFactory cursorfactory, int version)
        {
            super(context, dbPath, cursorfactory, version);
        }
    }


    /**
     * Setup keys that configure fills through setParam and that onCreate and the helper read.
     */
    public static DataKey<String> dbPathKey = new DataKey("KeyDbPath");
    public static DataKey<UriMatcher> tableMatcherKey = new DataKey("KeyTableMatcher");
    public static DataKey<String[]> creationSqlsKey = new DataKey("KeyCreationSqls");
    public static DataKey<String[]> tableNamesKey = new DataKey("KeyTableNames");
    public static DataKey<Integer> dbModeKey = new DataKey("KeyDbMode", Integer.valueOf(0));
    public static DataKey<Integer> versionKey = new DataKey("KeyVersion");
    public static DataKey<android.database.sqlite.SQLiteDatabase.CursorFactory> cursorFactoryKey = new DataKey("KeyCursorFactory");
    public static DataKey<Uri> uriKey = new DataKey("KeyUri");
    public static DataKey<UriMatcher> typeMatcherKey = new DataKey("KeyTypeMatcher");
    public static DataKey<String[]> typeArrayKey = new DataKey("KeyTypeArray");
    public static DataKey<SqliteProvider> providerKey = new DataKey("KeyProvider");
    public static DataKey<SQLiteOpenHelper> tableHelperKey = new DataKey("KeyTableHelper");
    /**
     * Present only while an upgrade or custom action runs; the methods below delete them again.
     */
    public static DataKey<SQLiteDatabase> databaseKey = new DataKey("KeyDatabase");
    public static DataKey<Integer> oldVersionKey = new DataKey("KeyOldVersion");
    public static DataKey<Integer> newVersionKey = new DataKey("KeyNewVersion");
    public static DataKey<Action> upgradeActionKey = new DataKey("KeyUpgradeAction");
    /**
     * Each matcher yields a code used as an index into the action array of the same operation.
     */
    public static DataKey<UriMatcher> deleteMatcherKey = new DataKey("KeyDeleteUriMacher");
    public static DataKey<Action[]> deleteActionsKey = new DataKey("KeyDeleteActions");
    public static DataKey<UriMatcher> updateMatcherKey = new DataKey("KeyUpdateUriMatcher");
    public static DataKey<Action[]> updateActionsKey = new DataKey("KeyUpdateActions");
    public static DataKey<UriMatcher> insertMatcherKey = new DataKey("KeyInsertUriMatcher");
    public static DataKey<Action[]> insertActionsKey = new DataKey("KeyInsertActions");
    public static DataKey<UriMatcher> queryMatcherKey = new DataKey("KeyQueryUriMatcher");
    public static DataKey<Action[]> queryActionsKey = new DataKey("KeyQueryActions");
    /**
     * Argument slots shared by all operations; slot use differs per method, e.g. selectionArgs go
     * to paramStringArrayKey in delete and update but to paramStringArray2Key in query, where the
     * projection takes paramStringArrayKey.
     */
    public static DataKey<Uri> paramUriKey = new DataKey("KeyParamUri");
    public static DataKey<ContentValues> paramValuesKey = new DataKey("KeyParamContentValues");
    public static DataKey<String> paramStringKey = new DataKey("KeyParamString");
    public static DataKey<String> paramString2Key = new DataKey("KeyParamString2");
    public static DataKey<String> paramString3Key = new DataKey("KeyParamString3");
    public static DataKey<String[]> paramStringArrayKey = new DataKey("KeyParamStringArray");
    public static DataKey<String[]> paramStringArray2Key = new DataKey("KeyParamStringArray2");
    /**
     * Result slots a custom action must fill: an Integer for delete and update, a Uri for insert,
     * a Cursor for query.
     */
    public static DataKey<Integer> returnIntegerKey = new DataKey("KeyReturnInteger");
    public static DataKey<Cursor> returnCursorKey = new DataKey("KeyReturnCursor");
    public static DataKey<Uri> returnUriKey = new DataKey("KeyReturnUri");
    private SQLiteOpenHelper dbHelper;
    private Uri baseUri;
    private DataMap params;

    /**
     * Returns null when the matcher is unset, the URI does not match (UriMatcher gives -1), the
     * array is too short or its entry is null; e.g. code 2 with an array of length 2 gives null.
     */
    private Action findAction(Uri uri, DataKey<UriMatcher> matcherKey, DataKey<Action[]> actionsKey)
    {
        Action action = null;
        UriMatcher urimatcher = params.get(matcherKey);
        if(urimatcher != null)
        {
            int code = urimatcher.match(uri);
            if(code >= 0)
            {
                Action[] actions = params.get(actionsKey);
                if(actions != null && actions.length > code)
                {
                    Action action1 = actions[code];
                    if(action1 != null)
                        action = action1;
                }
            }
        }
        return action;
    }

    /**
     * The table matcher must be configured, since every CRUD method calls this first.
     */
    public int matchTableIndex(Uri uri)
    {
        return params.get(tableMatcherKey).match(uri);
    }

    /**
     * Any index outside the table-name array, including -1 for no match, gives null, which sends
     * the caller to the custom-action path.
     */
    public String getTableName(int index)
    {
        if(index >= 0 && index < params.get(tableNamesKey).length)
            return params.get(tableNamesKey)[index];
        else
            return null;
    }

    /**
     * Hook for subclasses to fill params; it runs in onCreate after createParams and before the
     * path and version are read.
     */
    protected void configure()
    {
    }

    public <T> void setParam(DataKey<T> datakey, T value)
    {
        params.set(datakey, value);
    }

    /**
     * Overridable so a subclass can supply its own map; it is called once at the start of
     * onCreate.
     */
    protected DataMap createParams()
    {
        return new DataMap(new HashMap());
    }

    public synchronized int delete(Uri uri, String selection, String selectionArgs[])
    {
        int count = 0;
        String tableName;
        tableName = getTableName(matchTableIndex(uri));
        SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
        if(tableName != null)
            count = sqlitedatabase.delete(tableName, selection, selectionArgs);
        else
        {
            // The action must store an Integer under returnIntegerKey, because it is unboxed as
            // the deleted-row count.
            Action action1 = findAction(uri, deleteMatcherKey, deleteActionsKey);
            if(action1 != null)
            {
                params.set(databaseKey, sqlitedatabase);
                params.set(paramUriKey, uri);
                params.set(paramStringKey, selection);
                params.set(paramStringArrayKey, selectionArgs);
                action1.setData(params);
                action1.execute();
                action1.release();
                count = params.get(returnIntegerKey).intValue();
                // Clearing each slot after the call keeps one request's arguments from leaking
                // into the next.
                params.del(databaseKey);
                params.del(paramUriKey);
                params.del(paramStringKey);
                params.del(paramStringArrayKey);
                params.del(returnIntegerKey);
            }
        }
        
        // The helper keeps the database open, so cursors returned by query stay readable.
        return count;
    }

    public synchronized String getType(Uri uri)
    {
        // A URI without a type entry throws IllegalArgumentException instead of returning null.
        int code = params.get(typeMatcherKey).match(uri);
        if(code >= 0 && params.get(typeArrayKey) != null
                && params.get(typeArrayKey).length > code)
            return params.get(typeArrayKey)[code];
        else
            throw new IllegalArgumentException((new StringBuilder("Unknown URI ")).append(uri).toString());
    }

    public synchronized Uri insert(Uri uri, ContentValues contentvalues)
    {
        Uri insertedUri= null;
        String tableName = getTableName(matchTableIndex(uri));
        Action action;
        SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
        if(tableName != null)
        {
            long rowId = sqlitedatabase.insert(tableName, null, contentvalues);
            // The new row id is appended to the request URI, e.g. a URI ending in notes with row 7
            // gives one ending in notes/7; a failed insert reports -1, which is appended the same
            // way.
            insertedUri = Uri.withAppendedPath(uri, String.valueOf(rowId));
        } else
        {
            action = findAction(uri, insertMatcherKey, insertActionsKey);
            if(action != null)
            {
                params.set(databaseKey, sqlitedatabase);
                params.set(paramUriKey, uri);
                params.set(paramValuesKey, contentvalues);
                action.setData(params);
                action.execute();
                action.release();
                insertedUri = params.get(returnUriKey);
                params.del(databaseKey);
                params.del(paramUriKey);
                params.del(paramValuesKey );
                params.del(returnUriKey);
            }
        }
        // With no matching table and no action, the result is null.
        return insertedUri;        
    }

    public synchronized boolean onCreate()
    {    
        params = createParams();
        configure();
        Context context = getContext();
        String dbPath = params.get(dbPathKey);
        // An unset or empty path stops creation with MissingResourceException.
        if(dbPath == null || dbPath.length() == 0)
        {
            throw new MissingResourceException("Found empty resource", getClass().getSimpleName(), dbPathKey.toString());
        } else
        {
            android.database.sqlite.SQLiteDatabase.CursorFactory cursorfactory = params.get(cursorFactoryKey);
            // SQLiteOpenHelper compares this version with the stored one to choose between
            // DatabaseHelper.onCreate and onUpgrade.
            int version = params.get(versionKey).intValue();
            dbHelper = new DatabaseHelper(context, dbPath, cursorfactory, version);
            // Publishing the helper and the provider lets custom actions reach them through the
            // data they receive.
            params.set(tableHelperKey, dbHelper);
            params.set(providerKey, this);
            baseUri = params.get(uriKey);
            return true;
        }
    }
    
    public synchronized Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder)
    {    	
        Cursor cursor = null;
        String tableName = getTableName(matchTableIndex(uri));
        SQLiteDatabase sqlitedatabase;
        Action action;
        // Queries open the readable database, and a custom query action receives that same
        // database.
        sqlitedatabase = dbHelper.getReadableDatabase();
        if(tableName != null)
        {
            cursor = sqlitedatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);            
        } else
        {
            
            action = findAction(uri, queryMatcherKey, queryActionsKey);
            if(action != null)
            {
                params.set(databaseKey, sqlitedatabase);
                params.set(paramUriKey, uri);
                params.set(paramStringArrayKey, projection);
                params.set(paramStringKey, selection);
                params.set(paramStringArray2Key, selectionArgs);
                params.set(paramString2Key, sortOrder);
                action.setData(params);
                action.execute();
                action.release();
                // Stays null if the action stores no cursor, as it does when neither a table nor
                // an action matches.
                cursor = params.get(returnCursorKey);
                params.del(databaseKey);
                params.del(paramUriKey);
                params.del(paramStringArrayKey);
                params.del(paramStringKey);
                params.del(paramStringArray2Key);
                params.del(paramString2Key);
                params.del(returnCursorKey);
            }
        }
        return cursor;        
    }

    public synchronized int update(Uri uri, ContentValues contentvalues, String selection, String selectionArgs[])
    {
        int count = 0;
        String tableName = getTableName(matchTableIndex(uri));
        SQLiteDatabase sqlitedatabase = dbHelper.getWritableDatabase();
        if(tableName != null)
            count = sqlitedatabase.update(tableName, contentvalues, selection, selectionArgs);
        else
        {
            // Update actions, like delete actions, must store an Integer under returnIntegerKey as
            // the changed-row count.
            Action action = findAction(uri, SqliteProvider.updateMatcherKey, updateActionsKey);
            if(action != null)
            {
                params.set(databaseKey, sqlitedatabase);
                params.set(paramUriKey, uri);
                params.set(paramValuesKey, contentvalues);
                params.set(paramStringKey, selection);
                params.set(paramStringArrayKey, selectionArgs);
                action.setData(params);
                action.execute();
                action.release();
                count = params.get(returnIntegerKey).intValue();
                params.del(databaseKey);
                params.del(paramUriKey);
                params.del(paramValuesKey);
                params.del(paramStringKey);
                params.del(paramStringArrayKey);
                params.del(returnIntegerKey);
            }
        }
        
        return count;
    }

}
