// Stand-in for the ThinkAndroid library (com.ta): the application base class, holder of the database pool.
package com.ta;

import android.app.Application;

import com.ta.util.db.TASQLiteDatabasePool;

public class TAApplication extends Application {

	private TASQLiteDatabasePool mSQLiteDatabasePool;

	public TASQLiteDatabasePool getSQLiteDatabasePool() {
		if (mSQLiteDatabasePool == null) {
			mSQLiteDatabasePool = new TASQLiteDatabasePool(this);
		}
		return mSQLiteDatabasePool;
	}
}
