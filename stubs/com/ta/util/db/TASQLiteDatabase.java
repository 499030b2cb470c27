// Stand-in for the ThinkAndroid library (com.ta): entity tables on Android's SQLite. A class's table
// has one column per declared non-static field; values are bound as parameters.
package com.ta.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ta.util.db.entity.TAHashMap;
import com.ta.util.db.util.TADBUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public class TASQLiteDatabase {

	private static final String DATABASE_NAME = "thinkandroid.db";

	private final SQLiteDatabase mDatabase;

	public TASQLiteDatabase(Context context) {
		mDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
	}

	public boolean hasTable(Class<?> clazz) {
		Cursor cursor = mDatabase.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { TADBUtils.getTableName(clazz) });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	public boolean creatTable(Class<?> clazz) {
		StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(TADBUtils.getTableName(clazz)).append("\" (");
		String separator = "";
		for (Field field : columns(clazz)) {
			sql.append(separator).append('"').append(field.getName()).append("\" TEXT");
			separator = ", ";
		}
		sql.append(')');
		return exec(sql.toString());
	}

	public boolean dropTable(Class<?> clazz) {
		return exec("DROP TABLE \"" + TADBUtils.getTableName(clazz) + "\"");
	}

	public boolean insert(Object entity) {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			field.setAccessible(true);
			Object value;
			try {
				value = field.get(entity);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			if (value == null) {
				values.putNull(field.getName());
			} else {
				values.put(field.getName(), value.toString());
			}
		}
		return mDatabase.insert(TADBUtils.getTableName(entity.getClass()), null, values) != -1;
	}

	/** True when at least one row was updated. */
	public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return mDatabase.update(table, values, whereClause, whereArgs) > 0;
	}

	public ArrayList<TAHashMap<String>> query(String sql, String[] selectionArgs) {
		ArrayList<TAHashMap<String>> rows = new ArrayList<TAHashMap<String>>();
		Cursor cursor = mDatabase.rawQuery(sql, selectionArgs);
		try {
			while (cursor.moveToNext()) {
				TAHashMap<String> row = new TAHashMap<String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	private boolean exec(String sql) {
		try {
			mDatabase.execSQL(sql);
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/** The declared non-static fields, without the compiler's own (such as an inner class's this$0). */
	private static ArrayList<Field> columns(Class<?> clazz) {
		ArrayList<Field> fields = new ArrayList<Field>();
		for (Field field : clazz.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
				fields.add(field);
			}
		}
		return fields;
	}
}
