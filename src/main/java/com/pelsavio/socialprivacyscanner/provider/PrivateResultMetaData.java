/*
 * Holds the constants the provider and its database helper share: table and column names, the
 * authority string, content URIs, MIME types, the database file name and the schema version. It
 * has no behaviour, and its private constructors stop it and its inner table class from being
 * instantiated.
 */
package com.pelsavio.socialprivacyscanner.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public class PrivateResultMetaData {

	/**
	 * Column names shared by both tables, which use one identical schema; ID spells out the same
	 * "_id" that BaseColumns defines as _ID.
	 */
	public class PrivateTable implements BaseColumns {
		public static final String FACEBOOK_TABLE_NAME = "fpsa_private";
		public static final String TWITTER_TABLE_NAME = "tpsa_private";

		/**
		 * The content of the result. <P>Type: TEXT</P>
		 */
		public static final String CONTENT = "content";

		/**
		 * ID
		 */
		public static final String ID = "_id";

		private PrivateTable() {
		}
	}

	public static final String PRIVATE = "com.pelsavio.tmmspersonal.apac.provider.private";

	public static final Uri FACEBOOK_URI = Uri.parse("content://" + PRIVATE
			+ "/facebook");

	public static final Uri TWITTER_URI = Uri.parse("content://" + PRIVATE
			+ "/twitter");

	public static final String DATABASE_NAME = "private.db";
	public static final String CONTENT_TYPE_FACEBOOK_ARTICLES_LIST = "vnd.android.cursor.dir/vnd.fpsa.private";
	public static final String CONTENT_TYPE_FACEBOOK_ARTICLE_ONE = "vnd.android.cursor.item/vnd.fpsa.private";
	public static final String CONTENT_TYPE_TWITTER_ARTICLES_LIST = "vnd.android.cursor.dir/vnd.tpsa.private";
	public static final String CONTENT_TYPE_TWITTER_ARTICLE_ONE = "vnd.android.cursor.item/vnd.tpsa.private";
	/**
	 * Raising this makes the helper's onUpgrade drop and recreate both tables, so stored rows are
	 * discarded.
	 */
	public static final int DATABSE_VERSION = 2;

	private PrivateResultMetaData() {
	}
}
