// Stand-in for the ThinkAndroid library (com.ta): hands out the app's one database.
package com.ta.util.db;

import android.content.Context;

public class TASQLiteDatabasePool {

	private final Context mContext;
	private TASQLiteDatabase mSQLiteDatabase;

	public TASQLiteDatabasePool(Context context) {
		mContext = context;
	}

	public synchronized TASQLiteDatabase getSQLiteDatabase() {
		if (mSQLiteDatabase == null) {
			mSQLiteDatabase = new TASQLiteDatabase(mContext);
		}
		return mSQLiteDatabase;
	}
}
