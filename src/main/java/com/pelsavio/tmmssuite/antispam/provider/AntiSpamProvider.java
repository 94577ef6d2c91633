package com.pelsavio.tmmssuite.antispam.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.pelsavio.tmmssuite.core.sys.provider.SqliteProvider;

/**
 * The block and approved lists for calls and texts, and the history of what was blocked. The
 * annoy-number list is the blocked-call history: numbers with the time they were blocked.
 */
public class AntiSpamProvider extends SqliteProvider {

	public static final String AUTHORITY = "com.pelsavio.tmmspersonal.apac.antispam";

	private static final String[] TABLES = { "blocked_call", "blocked_text", "approved_call",
			"approved_text", "call_history", "text_history" };

	public static final Uri BLOCKED_CALL_URI = uri(TABLES[0]);
	public static final Uri BLOCKED_TEXT_URI = uri(TABLES[1]);
	public static final Uri APPROVED_CALL_URI = uri(TABLES[2]);
	public static final Uri APPROVED_TEXT_URI = uri(TABLES[3]);
	public static final Uri CALL_HISTORY_URI = uri(TABLES[4]);
	public static final Uri TEXT_HISTORY_URI = uri(TABLES[5]);
	public static final Uri ANNOY_NUMBER_URI = uri("annoy_number");

	private static Uri uri(String path) {
		return Uri.parse("content://" + AUTHORITY + "/" + path);
	}

	@Override
	protected void configure() {
		String list = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserName TEXT, UserNumber TEXT, CheckNumber TEXT";
		String[] sqls = new String[TABLES.length];
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < TABLES.length; i++) {
			sqls[i] = "CREATE TABLE " + TABLES[i] + list
					+ (i < 4 ? ")" : i == 4 ? ", BlockTime INTEGER)" : ", BlockTime INTEGER, Body TEXT)");
			matcher.addURI(AUTHORITY, TABLES[i], i);
		}
		matcher.addURI(AUTHORITY, "annoy_number", 4);
		setParam(dbPathKey, "antispam.db");
		setParam(versionKey, 1);
		setParam(creationSqlsKey, sqls);
		setParam(tableNamesKey, TABLES);
		setParam(tableMatcherKey, matcher);
	}
}
