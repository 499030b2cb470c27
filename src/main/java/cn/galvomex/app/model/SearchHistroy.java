/*
 * Keeps a history of searched addresses in a local database table built from the nested AddrInfo
 * class, reached through one shared instance. Each public method first borrows a database handle
 * from the activity's application pool if none is cached, then makes sure the table exists;
 * addAddr inserts a row, getAddr returns the address of the row with the greatest mTime, and
 * deleteAddr drops the whole table.
 */
package cn.galvomex.app.model;

import com.ta.TAActivity;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.db.TASQLiteDatabasePool;
import com.ta.util.db.entity.TAHashMap;
import com.ta.util.db.util.TADBUtils;

import java.util.ArrayList;

public class SearchHistroy {

	private TASQLiteDatabasePool sqlitePool;
	private TASQLiteDatabase sqliteDatabase;
	/**
	 * Created on the first getInstance call; the pool and database fields are filled lazily by
	 * whichever method runs first.
	 */
	private static SearchHistroy mSearchHistroy = null;
	
	private SearchHistroy() {}
	
	/** 
	 * 获取SearchHistroy单例
	 */
	public static SearchHistroy getInstance(){
		if(mSearchHistroy == null){
			mSearchHistroy = new SearchHistroy();
		}
		return mSearchHistroy;
	}
	
	/** 添加一条搜索地址记录到数据库表中
	 * @param context
	 * @param addr
	 * @return
	 */
	public Boolean addAddr(TAActivity context,AddrInfo addr) {
		if (addr == null) {
			return false;
		}
		// The handle is cached after the first call, so later calls ignore the context passed in.
		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}
		judgeTable(AddrInfo.class);

		return sqliteDatabase.insert(addr);

	}
	
	/** 获取数据库中按时间排序最新一条记录中的地址，没有记录时返回null
	 * @param context
	 * @return
	 */
	public String getAddr(TAActivity context) {
		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}
		judgeTable(AddrInfo.class);
		String tablename = TADBUtils.getTableName(AddrInfo.class);
		ArrayList<TAHashMap<String>> addrList;
		
		// Every row is fetched and sorted on mTime, newest first; only row 0 is read.
		String sql = "SELECT * from " + tablename
				+ " ORDER BY mTime DESC";
		addrList = sqliteDatabase.query(sql, null);

		String latestAddr = null;
	    if (!addrList.isEmpty()){
				latestAddr = addrList.get(0).get("mAddr");
		}
		return latestAddr;
	}
	
	public Boolean deleteAddr(TAActivity context) {
		Boolean mflag = false;

		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}
		
		 // Drops the table rather than deleting rows; a missing table counts as success, and the
		 // next add or get recreates it through judgeTable.
		 if(sqliteDatabase.hasTable(AddrInfo.class)) {
			 mflag = sqliteDatabase.dropTable(AddrInfo.class);
		 }else {
			 mflag = true;
		 }

		return mflag;
	}
	
	private void judgeTable(Class<?> cls) {
		if (!sqliteDatabase.hasTable(cls)) {
			sqliteDatabase.creatTable(cls);
		}
	}
	
	public static class AddrInfo {
		private String mAddr;
		private String mTime;
		
		public AddrInfo(){
		}

		public AddrInfo(String addr,String time) {
			super();
			this.mAddr = addr;
			this.mTime = time;
		}

		
		public String getAddr() {
			return mAddr;
		}

		public void setAddr(String addr) {
			this.mAddr = addr;
		}

		public String getTime() {
			return mTime;
		}

		public void setTime(String time) {
			this.mTime = time;
		}
		
	}
	
	
}
