// Stand-in for the ThinkAndroid library (com.ta): the table name of an entity class.
package com.ta.util.db.util;

public class TADBUtils {

	/** The class's simple name, e.g. UserInfo for User.UserInfo. */
	public static String getTableName(Class<?> clazz) {
		return clazz.getSimpleName();
	}
}
