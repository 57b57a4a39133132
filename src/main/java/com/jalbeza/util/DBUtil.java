package com.jalbeza.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database file dir/name, e.g. ("kjv.db", "/data/.../files") opens .../files/kjv.db.
 * The databases are shipped or downloaded ready-made, so there is nothing to create or upgrade.
 */
public class DBUtil extends SQLiteOpenHelper {

	public DBUtil(Context context, String name, String dir, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, dir + "/" + name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
