/*
 * Exposes two SQLite tables of scan results through a content provider, one per network, each with
 * the same _id/content layout. Each request URI first goes through the shared matcher to a type
 * code, which picks the table and whether the path's trailing number limits the operation to one
 * row; unmatched URIs throw IllegalArgumentException. onCreate must run before any other call,
 * because it fills the static authority strings, the base URIs and the matcher routes, and creates
 * the helper. Writes notify the ContentResolver and query cursors watch their URI, so observers
 * reload after inserts, updates and deletes.
 */
package com.pelsavio.socialprivacyscanner.provider;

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

import com.pelsavio.socialprivacyscanner.provider.PrivateResultMetaData.PrivateTable;

import java.util.HashMap;

public class PrivateResultProvider extends ContentProvider {

	/**
	 * Authority strings and base URIs are set in onCreate, not at class load, so they stay empty
	 * or null until the provider has been created.
	 */
	public static String FACEBOOK_PRIVATE = "";
	public static Uri FACEBOOK_URI;
	
	public static String TWITTER_PRIVATE = "";
	public static Uri TWITTER_URI;

	/**
	 * Codes returned by the matcher: LIST codes address a whole table, ONE codes a single row
	 * whose id is the path's third segment.
	 */
	private static final int FACEBOOK_PRIVATE_TYPE_LIST = 1;
	private static final int FACEBOOK_PRIVATE_TYPE_ONE = 2;
	private static final int TWITTER_PRIVATE_TYPE_LIST = 3;
	private static final int TWITTER_PRIVATE_TYPE_ONE = 4;

	private static final UriMatcher sUriMatcher;

	private PrivateDBHelper mDbHelper;

	/**
	 * Maps each column a caller may name to the real column; only _id and content are present, so
	 * a null projection returns exactly those two.
	 */
	private static final HashMap<String, String> sPrivateProjectionMap;

	/**
	 * Creates the database file lazily, on the first getReadableDatabase or getWritableDatabase
	 * call, with both tables in that one file.
	 */
	private static class PrivateDBHelper extends SQLiteOpenHelper {

		private static final String FACEBOOK_SQL_QUERY_CREATE = 
				"CREATE TABLE "
						+ PrivateResultMetaData.PrivateTable.FACEBOOK_TABLE_NAME
						+ " ("
						+ PrivateResultMetaData.PrivateTable.ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ PrivateResultMetaData.PrivateTable.CONTENT
						+ " TEXT NOT NULL);";
		
		private static final String TWITTER_SQL_QUERY_CREATE = 
				"CREATE TABLE "
						+ PrivateResultMetaData.PrivateTable.TWITTER_TABLE_NAME
						+ " ("
						+ PrivateResultMetaData.PrivateTable.ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ PrivateResultMetaData.PrivateTable.CONTENT
						+ " TEXT NOT NULL);";

		private static final String FACEBOOK_SQL_QUERY_DROP = 
				"DROP TABLE IF EXISTS "
						+ PrivateResultMetaData.PrivateTable.FACEBOOK_TABLE_NAME + ";";
		
		private static final String TWITTER_SQL_QUERY_DROP =
				"DROP TABLE IF EXISTS "
						+ PrivateResultMetaData.PrivateTable.TWITTER_TABLE_NAME + ";";

		public PrivateDBHelper(Context context) {
			super(context, PrivateResultMetaData.DATABASE_NAME, null,
					PrivateResultMetaData.DATABSE_VERSION);
		}

		/**
		 * Called only when the database file does not exist yet; both tables are created together.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(FACEBOOK_SQL_QUERY_CREATE);
			db.execSQL(TWITTER_SQL_QUERY_CREATE);
		}

		/**
		 * Runs when the stored version is below DATABSE_VERSION; both tables are dropped and
		 * recreated, so every stored row is lost rather than migrated.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL(FACEBOOK_SQL_QUERY_DROP);
			db.execSQL(TWITTER_SQL_QUERY_DROP);
			onCreate(db);
		}

	}

	public PrivateResultProvider() {
	}

	/**
	 * Returns the number of rows removed. For a list URI the caller's where is used as is, and
	 * SQLite deletes every row of the table when it is null.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String finalWhere = "";

		String tableName = null;

		switch (sUriMatcher.match(uri)) {
		case FACEBOOK_PRIVATE_TYPE_ONE:
			// Path segments of facebook/private/5 are [facebook, private, 5], so get(2) is the row
			// id; with where "content = ?" this yields "_id = 5 AND (content = ?)". The
			// parentheses keep an OR in the caller's clause from escaping the id restriction.
			finalWhere = PrivateResultMetaData.PrivateTable.ID
					+ " = "
					+ uri.getPathSegments().get(2)
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = PrivateTable.FACEBOOK_TABLE_NAME;
			count = db.delete(tableName, finalWhere, whereArgs);
			break;
			
		case TWITTER_PRIVATE_TYPE_ONE:
			finalWhere = PrivateResultMetaData.PrivateTable.ID
			+ " = "
			+ uri.getPathSegments().get(2)
			+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
			tableName = PrivateTable.TWITTER_TABLE_NAME;
			count = db.delete(tableName, finalWhere, whereArgs);
			break;

		case FACEBOOK_PRIVATE_TYPE_LIST:
			finalWhere = where;
			tableName = PrivateTable.FACEBOOK_TABLE_NAME;
			count = db.delete(tableName, finalWhere, whereArgs);
			break;
			
		case TWITTER_PRIVATE_TYPE_LIST:
			finalWhere = where;
			tableName = PrivateTable.TWITTER_TABLE_NAME;
			count = db.delete(tableName, finalWhere, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Notifies observers of the URI as given, so a delete through a list URI signals the whole
		// table while one through an item URI signals one row.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * Directory MIME types for list URIs, item types for single-row URIs.
	 */
	@Override
	public String getType(Uri uri) {

		switch (sUriMatcher.match(uri)) {
		case FACEBOOK_PRIVATE_TYPE_LIST:
			return PrivateResultMetaData.CONTENT_TYPE_FACEBOOK_ARTICLES_LIST;
		case FACEBOOK_PRIVATE_TYPE_ONE:
			return PrivateResultMetaData.CONTENT_TYPE_FACEBOOK_ARTICLE_ONE;
			
		case TWITTER_PRIVATE_TYPE_LIST:
			return PrivateResultMetaData.CONTENT_TYPE_TWITTER_ARTICLES_LIST;
		case TWITTER_PRIVATE_TYPE_ONE:
			return PrivateResultMetaData.CONTENT_TYPE_TWITTER_ARTICLE_ONE;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int type = sUriMatcher.match(uri);
		// Only table URIs accept inserts; an item URI such as facebook/private/3 is rejected
		// before the database is opened.
		if (type != FACEBOOK_PRIVATE_TYPE_LIST && type != TWITTER_PRIVATE_TYPE_LIST) {
			throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
		}

		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		long rowId = 0;
		if (type == FACEBOOK_PRIVATE_TYPE_LIST) {
			// SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a URI;
			// row 7, for example, becomes FACEBOOK_URI with /7 appended, which is also the URI
			// observers are told about.
			rowId = db.insert(PrivateTable.FACEBOOK_TABLE_NAME, null, values);
	        if (rowId > 0) {
	        	Uri privateUri = ContentUris.withAppendedId(FACEBOOK_URI, rowId);
	        	getContext().getContentResolver().notifyChange(privateUri, null);
	        	return privateUri;
	        }
		} else {
			rowId = db.insert(PrivateTable.TWITTER_TABLE_NAME, null, values);
	        if (rowId > 0) {
	        	Uri privateUri = ContentUris.withAppendedId(TWITTER_URI, rowId);
	        	getContext().getContentResolver().notifyChange(privateUri, null);
	        	return privateUri;
	        }
		}

		// Reached only when the insert produced no row id, so a failed write is reported with the
		// same exception type as a bad URI.
		throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
	}

	/**
	 * The platform calls this before any query or write, which is what fills the static URIs and
	 * the routes the other methods rely on.
	 */
	@Override
	public boolean onCreate() {
		FACEBOOK_PRIVATE = PrivateResultMetaData.PRIVATE;
		FACEBOOK_URI = Uri.parse("content://" + FACEBOOK_PRIVATE + "/facebook/private");
		
		TWITTER_PRIVATE = PrivateResultMetaData.PRIVATE;
		TWITTER_URI = Uri.parse("content://" + TWITTER_PRIVATE + "/twitter/private");
		
		// The # wildcard matches only a numeric segment, so facebook/private/abc matches neither
		// route and every method throws for it.
		sUriMatcher.addURI(FACEBOOK_PRIVATE, "facebook/private", FACEBOOK_PRIVATE_TYPE_LIST);
		sUriMatcher.addURI(FACEBOOK_PRIVATE, "facebook/private/#", FACEBOOK_PRIVATE_TYPE_ONE);
		sUriMatcher.addURI(TWITTER_PRIVATE, "twitter/private", TWITTER_PRIVATE_TYPE_LIST);
		sUriMatcher.addURI(TWITTER_PRIVATE, "twitter/private/#", TWITTER_PRIVATE_TYPE_ONE);

		mDbHelper = new PrivateDBHelper(getContext());
		return false;
	}

	/**
	 * Builds the query per URI type: the table, the projection map, and for single-row URIs an
	 * extra _id condition that SQLiteQueryBuilder ANDs with the caller's selection.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
    	case FACEBOOK_PRIVATE_TYPE_LIST:
    		qb.setTables(PrivateTable.FACEBOOK_TABLE_NAME);
            qb.setProjectionMap(sPrivateProjectionMap);
            break;
        
    	case TWITTER_PRIVATE_TYPE_LIST:
    		qb.setTables(PrivateTable.TWITTER_TABLE_NAME);
            qb.setProjectionMap(sPrivateProjectionMap);
            break;
            
    	case FACEBOOK_PRIVATE_TYPE_ONE:
    		qb.setTables(PrivateTable.FACEBOOK_TABLE_NAME);
            qb.setProjectionMap(sPrivateProjectionMap);
            qb.appendWhere(PrivateTable._ID + " = " + uri.getPathSegments().get(2));
    		break;
    		
    	case TWITTER_PRIVATE_TYPE_ONE:
    		qb.setTables(PrivateTable.TWITTER_TABLE_NAME);
            qb.setProjectionMap(sPrivateProjectionMap);
            qb.appendWhere(PrivateTable._ID + " = " + uri.getPathSegments().get(2));
    		break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // No grouping or having clause is passed; sortOrder may be null, which leaves row order to
        // SQLite.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder);
		// Registering the cursor on the request URI lets the notifyChange calls in insert, update
		// and delete reach it; the registration also covers descendant URIs, so a list cursor
		// hears about single-row inserts.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Mirrors delete: an item URI puts the _id condition in front of the caller's where, a list
	 * URI passes where through, and the number of changed rows is returned.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int count;
		String finalWhere;
		String tableName = null;

		switch (sUriMatcher.match(uri)) {
		case FACEBOOK_PRIVATE_TYPE_ONE:
			finalWhere = PrivateResultMetaData.PrivateTable.ID + " = "
					+ uri.getPathSegments().get(2)
					+ (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
			tableName = PrivateTable.FACEBOOK_TABLE_NAME;
			count = db.update(tableName, values, finalWhere, whereArgs);
			break;
			
		case TWITTER_PRIVATE_TYPE_ONE:
			finalWhere = PrivateResultMetaData.PrivateTable.ID + " = "
					+ uri.getPathSegments().get(2)
					+ (TextUtils.isEmpty(where) ? "" : " AND (" + where + ")");
			tableName = PrivateTable.TWITTER_TABLE_NAME;
			count = db.update(tableName, values, finalWhere, whereArgs);
			break;

		// With a null where every row of the table receives the values.
		case FACEBOOK_PRIVATE_TYPE_LIST:
			finalWhere = where;
			tableName = PrivateTable.FACEBOOK_TABLE_NAME;
			count = db.update(tableName, values, finalWhere, whereArgs);
			break;
			
		case TWITTER_PRIVATE_TYPE_LIST:
			finalWhere = where;
			tableName = PrivateTable.TWITTER_TABLE_NAME;
			count = db.update(tableName, values, finalWhere, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	static {
		// The matcher starts with no routes and answers NO_MATCH for anything unrecognised, which
		// sends every method to its default branch until onCreate adds the four patterns.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sPrivateProjectionMap = new HashMap<String, String>();
		sPrivateProjectionMap.put(PrivateTable.ID, PrivateTable.ID);
		sPrivateProjectionMap.put(PrivateTable.CONTENT, PrivateTable.CONTENT);
	}
}
