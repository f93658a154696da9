package com.melsatra.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBOpenHelper extends SQLiteOpenHelper {
	public static MyDBOpenHelper helper = null;
	public static String tableName = "";
	/**
	 * Each camera gets its own database file and table, both named "t" plus cameraid. tableName is
	 * static and is overwritten by every new helper, so onCreate takes the name from its own
	 * database.
	 */
	public MyDBOpenHelper(Context context, String cameraid) {
		super(context, "t" + cameraid, null, 1);
		tableName = "t" + cameraid;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, at version 1.
		db.execSQL("CREATE TABLE " + getDatabaseName() + "(id INTEGER PRIMARY KEY AUTOINCREMENT, time LONG, onlineid LONG, captureuri TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
