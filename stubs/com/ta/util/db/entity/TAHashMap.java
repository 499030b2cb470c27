// Stand-in for the ThinkAndroid library (com.ta): one row of a query, values by column name.
package com.ta.util.db.entity;

import java.util.HashMap;

public class TAHashMap<T> extends HashMap<String, T> {

	private static final long serialVersionUID = 1L;
}
