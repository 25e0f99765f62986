/*
 * Creates the login history database through onCreate when the file is first opened. onUpgrade
 * does nothing, so raising DB_VERSION would leave an existing table as it is.
 */
package net.renvonia.cmsv6.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the login history database used by SqliteUtils: table user(name, pwd, server, remember).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "cmsv6.db";
	private static final int DB_VERSION = 1;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// "if not exists" lets this statement run on a file that already has the table without
		// failing.
		db.execSQL("create table if not exists user(name text, pwd text, server text, remember text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
