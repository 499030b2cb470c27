/*
 * Holds the current user's state in one process-wide instance: profile strings, map and search
 * positions, and in-memory lists of menus, accounts, charges, tickets and messages. A subset of
 * the profile is persisted through the nested UserInfo class as a single-row table. addUser
 * rewrites that row, updataUser changes it by user name, getUserInfo copies it back into the
 * fields, and deleteUser resets the fields and drops the table. Every persistence method borrows a
 * database handle from the activity's application pool the first time and reuses it afterwards.
 * Two string transforms turn a digit user name into letters and a string of table letters into
 * digits.
 */
package cn.galvomex.app.model;

import android.content.ContentValues;

import com.ta.TAActivity;
import com.ta.util.db.TASQLiteDatabase;
import com.ta.util.db.TASQLiteDatabasePool;
import com.ta.util.db.entity.TAHashMap;
import com.ta.util.db.util.TADBUtils;

import java.util.ArrayList;
import java.util.List;

public class User {

	/**
	 * Created and reset by init on the first getInstance call; later calls return the same object.
	 */
	private static User userInstance = null;
	/**
	 * Both stay null until the first persistence method runs, which fetches them from the
	 * activity's application and keeps them for every later call.
	 */
	private TASQLiteDatabasePool sqlitePool;
	private TASQLiteDatabase sqliteDatabase;

	private String mUserName;
	private String mPassword;
	private String mLockPin;
	private String mNickName;
	private String mIsNew;
	/**
	 * True after getUserInfo loads a stored row, or after setStatus receives any state but
	 * LOGIN_AGAIN.
	 */
	private Boolean mStatus = false;
	private String mIdStatus;
	private String mChargeNum;
	private String mMessageNum;
	private String vender = "";

	private String mLevel; /* 用户等级 */
	private String mPoint; /* 积分点 */
	private String mScore; /* 评分等级 */
	private String mInviter = ""; /* 邀请者 */
	private String mTotalMiles; /* 公里数 */
	private String mCurMoney; /* 用户金额 */
	private String mDeposit; /* 押金 */
	private String mBlack; /* 是否为黑名单 */
	private String mLogin; /* 是否是首次登陆 true代表首次登陆 */
	private String mGuide; /* 是否引导 */
	private Boolean mShowguide; /* 是否显示引导 */

	/**
	 * The address text and the search fields below are not touched by init, so they survive a
	 * deleteUser call.
	 */
	private String mAddress = "";
	private int mLatitude = 0;
	private int mLontitude = 0;
	private Boolean mShowMyAddr = true;

	private String mSearchAddr = "";
	private int mSearchLat = 0;
	private int mSearchLong = 0;
	private String mSearchCity = "";

	private float mRadius = 0;
	private float mDirection = 0;
	private String mCity = "";

	private String mLeftMoney = "";
	private String mBonus = "";
	private String mTotalTicketNum = "0";
	/**
	 * The lists are public, and the MenusMapList and AccountList getters hand out the same
	 * objects, so changes made by any caller are seen by all; none of the lists is persisted or
	 * cleared by init.
	 */
	public ArrayList<Menus> MenusMapList = new ArrayList<Menus>();
	public List<String> AccountList = new ArrayList<String>();
	public ArrayList<PayInfo> userChargeList = new ArrayList<PayInfo>();
	public ArrayList<TicketInfo> userTicketList = new ArrayList<TicketInfo>();
	public ArrayList<MessageItems> userMessageList = new ArrayList<MessageItems>();

	public enum mLoginStatus {
		OFF_LINE, ON_LINE, LOGIN_AGAIN, LOGIN_DIRECT
	};

	/**
	 * Starts true and is changed only through setInFence.
	 */
	private Boolean mInFence = true;

	public static User getInstance() {
		if (userInstance == null) {
			userInstance = new User();
			userInstance.init();
		}

		return userInstance;
	}

	/**
	 * 将用户信息重置为默认值
	 */
	public void init() {
		// Resets the profile strings to their defaults and the coordinates to 0; vender, mAddress,
		// the search and city fields, radius, direction, left money, bonus, ticket, charge and
		// message counts, mInFence, mShowMyAddr and the lists keep their current values.
		mUserName = "";
		mPassword = "";
		mLockPin = "";
		mNickName = "";
		mIsNew = "true";
		mStatus = false;
		mIdStatus = "false";
		mLevel = "0";
		mPoint = "0";
		mScore = "0";
		mBlack = "false";
		mTotalMiles = "0.0";
		mCurMoney = "0.0";
		mLogin = "true";
		mDeposit = "0.0";
		mGuide = "";

		mInviter = "";
		mShowguide = false;

		mLatitude = 0;
		mLontitude = 0;
	}

	/**
	 * Turns a user name made only of the digits 0 to 9 into letters and reorders them; any other
	 * character gives an index outside the ten-character table and throws.
	 */
	public String getUserNameEncryption() {
		StringBuffer encryption = new StringBuffer(mUserName);
		String capmksa = "QUjCfeVnIk";

		for (int i = 0; i < encryption.length(); i++) {
			// Each digit's value, the character minus '0', picks the table position, so digit 3
			// takes the table's fourth character.
			encryption.setCharAt(i, capmksa.charAt(mUserName.charAt(i) - '0'));
		}
		int l = encryption.length();
		// Reverses the whole string by swapping mirror positions from both ends.
		for (int i = 0; i < l / 2; i++) {
			char temp = encryption.charAt(i);
			encryption.setCharAt(i, encryption.charAt(l - 1 - i));
			encryption.setCharAt(l - 1 - i, temp);
		}

		// Then swaps position 6+i with position l-1-i for the first l/4 values of i. With 11
		// characters written a to k after mapping, the reversal gives kjihgfedcba, and swapping 6
		// with 10 and 7 with 9 gives kjihgfabcde.
		for (int i = 0; i < l / 4; i++) {
			char temp = encryption.charAt(i + 6);
			encryption.setCharAt(i + 6, encryption.charAt(l - 1 - i));
			encryption.setCharAt(l - 1 - i, temp);
		}

		return encryption.toString();
	}

	/**
	 * Maps each character of the argument to its position in the same ten-character table, written
	 * as a digit, then reverses the whole string and finally reverses its first l/2 characters.
	 */
	public String getEncryption(String password) {
		StringBuffer encryption = new StringBuffer(password);
		String capmksa = "QUjCfeVnIk";

		for (int i = 0; i < encryption.length(); i++) {
			// A character not in the table makes indexOf return -1, which becomes the character
			// just below '0', that is '/'.
			int index = capmksa.indexOf(password.charAt(i));
			encryption.setCharAt(i, (char) (index + '0'));
		}

		int l = encryption.length();
		for (int i = 0; i < l / 2; i++) {
			char temp = encryption.charAt(i);
			encryption.setCharAt(i, encryption.charAt(l - 1 - i));
			encryption.setCharAt(l - 1 - i, temp);
		}

		// Swapping i with l/2-1-i for i below l/4 reverses the first half in place. With eight
		// digits a to h, the reversal gives hgfedcba and this pass gives efghdcba; for an odd
		// length the middle character stays in the second part.
		for (int i = 0; i < l / 4; i++) {
			char temp = encryption.charAt(i);
			encryption.setCharAt(i, encryption.charAt(l / 2 - 1 - i));
			encryption.setCharAt(l / 2 - 1 - i, temp);
		}
		return encryption.toString();
	}

	/*
	 * 菜单列表
	 */
	public static class Menus {
		public String mindex;
		public String mname;
		public String micon;
		public String murl;
		public String mdatetime;

		public Menus(String index, String name, String icon, String url, String datetime) {
			this.mindex = index;
			this.mname = name;
			this.micon = icon;
			this.murl = url;
			this.mdatetime = datetime;
		}
	}

	/**
	 * Appends without checking for an existing index, so repeated calls add duplicate entries.
	 */
	public void addMenusMap(String index, String name, String icon, String url, String datetime) {
		MenusMapList.add(new Menus(index, name, icon, url, datetime));
	}
	
    public ArrayList<User.Menus> getMenusMapList() {
        return MenusMapList;
    }
	
    public void clearMenusMapList() {
        MenusMapList.clear();
    
    }

    /*
     * 用户充值记录
     */
    public static class PayInfo {
        public String mOrderId;
        public String mOrderTime;
        public String mOrderFee;
        public String mOrderTradeNo;

        public PayInfo(String orderId, String orderTime, String orderFee, String orderTradeNo) {
            this.mOrderId = orderId;
            this.mOrderTime = orderTime;
            this.mOrderFee = orderFee;
            this.mOrderTradeNo = orderTradeNo;
        }
    }

	/*
	 * 优惠券记录
	 */
	public static class TicketInfo {
		public String mTicketId;
		public String mTicketName;
		public String mTicketValue;
		public String mvalidfrom;
		public String mvalidto;
		public String mdescription;
		public String mtype;
		public String mimageurl;
		public String mvalid;

		public TicketInfo(String ticketId, String tickName, String tickValue, String validfrom, String validto, String description, String type,
				String imageurl, String valid) {
			this.mTicketId = ticketId;
			this.mTicketName = tickName;
			this.mTicketValue = tickValue;
			this.mvalidfrom = validfrom;
			this.mvalidto = validto;
			this.mdescription = description;
			this.mtype = type;
			this.mimageurl = imageurl;
			this.mvalid = valid;

		}
	}
	
		/*
		 * 消息列表
		 */
		public static class MessageItems {
			public String msgId;
			public String msgType;
			public String msgContent;
			public String msgStatus;
			public String msgTitle;
			public String msgDateTime;
			public String msgUserId;
			public String msgUrl;
			public String msgMore;
			public String msgImgUrl;
			
			public MessageItems(String msgId, String msgType, String msgContent, String msgStatus, String msgTitle, String msgDateTime,
					String msgUserId, String msgUrl, String msgMore, String msgImgUrl) {
				this.msgId = msgId;
				this.msgType = msgType;
				this.msgContent = msgContent;
				this.msgStatus = msgStatus;
				this.msgTitle = msgTitle;
				this.msgDateTime = msgDateTime;
				this.msgUserId = msgUserId;
				this.msgUrl = msgUrl;
				this.msgMore = msgMore;
				this.msgImgUrl = msgImgUrl;
				
			}
		}
	
	/*
	 * 记录是否显示引导
	 */
	public void setmShowguide(boolean showguide) {
		this.mShowguide = showguide;
	}

	/**
	 * Returns false after init until setmShowguide is called; the setter takes a primitive, so the
	 * field cannot be set to null through it.
	 */
	public Boolean getmShowguide() {
		return mShowguide;
	}
	/*
	 * 记录邀请码
	 */
	public void setmInviter(String Inviter) {
		this.mInviter = Inviter;
	}

	public String getmInviter() {
		return mInviter;
	}

	public void clearAccountList() {
		AccountList.clear();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<String> getAccountList() {
		return AccountList;
	}

	public void addAccountList(String account) {
		AccountList.add(account);
	}

	public void setvender(String vender) {
		this.vender = vender;
	}

	public String getvender() {
		return vender;
	}

	public String getTotalTicketNum() {
		return mTotalTicketNum;
	}

	public void setTotalTicketNum(String TotalTicketNum) {
		this.mTotalTicketNum = TotalTicketNum;
	}

	public String getBonus() {
		return mBonus;
	}

	public void setBonus(String bonus) {
		this.mBonus = bonus;
	}

	/**
	 * Every state except LOGIN_AGAIN, including OFF_LINE, sets the flag to true; a null argument
	 * throws NullPointerException at the switch.
	 */
	public void setStatus(mLoginStatus status) {
		switch (status) {
		case OFF_LINE:
			mStatus = true;
			break;
		case ON_LINE:
			mStatus = true;
			break;
		case LOGIN_AGAIN:
			mStatus = false;
			break;
		case LOGIN_DIRECT:
			mStatus = true;
			break;
		}
	}

	public Boolean getStatus() {
		return mStatus;
	}

	/**
	 * Overload that takes the flag directly; passing null here makes getStatus return null.
	 */
	public void setStatus(Boolean mStatus) {
		this.mStatus = mStatus;
	}

	public String getLevel() {
		return mLevel;
	}

	public void setLevel(String level) {
		this.mLevel = level;
	}

	public String getPoint() {
		return mPoint;
	}

	public void setPoint(String point) {
		this.mPoint = point;
	}

	public String getScore() {
		return mScore;
	}

	public void setScore(String score) {
		this.mScore = score;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public String getLockPin() {
		return mLockPin;
	}

	public void setLockPin(String lockPin) {
		this.mLockPin = lockPin;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}

	public String getIsNew() {
		return mIsNew;
	}

	public void setIsNew(String isNew) {
		this.mIsNew = isNew;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getIdStatus() {
		return mIdStatus;
	}

	/**
	 * Stored and loaded under the column mId, not mIdStatus.
	 */
	public void setIdStatus(String status) {
		this.mIdStatus = status;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public Boolean getShowMyAddr() {
		return mShowMyAddr;
	}

	public void setShowMyAddr(Boolean showMyAddr) {
		this.mShowMyAddr = showMyAddr;
	}

	/**
	 * Coordinates are kept as ints and reset to 0 by init; the search coordinates are not.
	 */
	public int getLatitude() {
		return mLatitude;
	}

	public void setLatitude(int latitude) {
		this.mLatitude = latitude;
	}

	public int getLontitude() {
		return mLontitude;
	}

	public void setLontitude(int lontitude) {
		this.mLontitude = lontitude;
	}

	public String getSearchAddr() {
		return mSearchAddr;
	}

	public void setSearchAddr(String searchAddr) {
		this.mSearchAddr = searchAddr;
	}

	public void setSearchCity(String searchCity) {
		this.mSearchCity = searchCity;
	}

	public String getSearchCity() {
		return mSearchCity;
	}

	public int getSearchLat() {
		return mSearchLat;
	}

	public void setSearchLat(int searchLat) {
		this.mSearchLat = searchLat;
	}

	public int getSearchLong() {
		return mSearchLong;
	}

	public void setSearchLong(int searchLong) {
		this.mSearchLong = searchLong;
	}

	public float getRadius() {
		return mRadius;
	}

	public void setRadius(float radius) {
		this.mRadius = radius;
	}

	public float getDirection() {
		return mDirection;
	}

	public void setDirection(float direction) {
		this.mDirection = direction;
	}

	public String getCity() {
		return mCity;
	}

	public void setCity(String city) {
		this.mCity = city;
	}

	/**
	 * Starts as an empty string and is not reset by init; it is written to and read from the
	 * stored row as mLeftMoney.
	 */
	public String getLeftMoney() {
		return this.mLeftMoney;
	}

	public void setLeftMoney(String leftMoney) {
		this.mLeftMoney = leftMoney;
	}

	public Boolean getInFence() {
		return mInFence;
	}

	public void setInFence(Boolean inFence) {
		this.mInFence = inFence;
	}

	public String getBlack() {
		return mBlack;
	}

	public void setBlack(String mBlack) {
		this.mBlack = mBlack;
	}

	public String getTotalMiles() {
		return mTotalMiles;
	}

	public void setTotalMiles(String mTotalMiles) {
		this.mTotalMiles = mTotalMiles;
	}

	public String getCurMoney() {
		return mCurMoney;
	}

	public void setCurMoney(String mCurMomey) {
		this.mCurMoney = mCurMomey;
	}

	public String getLogin() {
		return mLogin;
	}

	public void setLogin(String mLogin) {
		this.mLogin = mLogin;
	}

	public String getDeposit() {
		return mDeposit;
	}

	public void setDeposit(String mDeposit) {
		this.mDeposit = mDeposit;
	}

	public String getGuide() {
		return mGuide;
	}

	public void setGuide(String mGuide) {
		this.mGuide = mGuide;
	}

	/**
	 * Null until set, since neither the declaration nor init gives it a value.
	 */
	public String getChargeNum() {
		return mChargeNum;
	}

	public void setChargeNum(String mChargeNum) {
		this.mChargeNum = mChargeNum;
	}

	public String getMessageNum() {
		return mMessageNum;
	}

	public void setMessageNum(String mMessageNum) {
		this.mMessageNum = mMessageNum;
	}

	/**
	 * Row shape for the stored profile; getUserInfo and updataUser use its field names as column
	 * names, so renaming a field breaks those calls.
	 */
	class UserInfo {
		public String mEmail;
		public String mGender;
		public String mIsNew;
		public String mUserName;
		public String mPassword;
		public String mNickName;
		public String mLockPin;

		public String mLevel; /* 用户等级 */
		public String mPoint; /* 积分点 */
		public String mScore; /* 评分等级 */
		public String mId; /* 认证状态 */
		public String mLeftMoney; /* 用户金额 */
		public String mBlack; /* 是否为黑名单 */
		public String mTotalMiles; /* 公里数 */
		public String mCurMoney; /* 用户金额 */
		public String mLogin; /* 是否是首次登陆 true代表首次登陆 */
		public String mDeposit; /* 押金 */
		public String mGuide; /* 是否使用过引导页*/

		/**
		 * Parameter order differs from field order: idStatus lands in mId and leftMoney in
		 * mLeftMoney, and addUser must pass the values in exactly this order.
		 */
		public UserInfo(String userName, String password, String nickName, String isNew, String lockPin, String idStatus, String level, String point,
				String score, String leftMoney, String black, String totalMiles, String curMoney, String login, String deposit, String guide) {
			super();
			this.mIsNew = isNew;
			this.mUserName = userName;
			this.mPassword = password;
			this.mNickName = nickName;
			this.mLockPin = lockPin;

			this.mLevel = level;
			this.mPoint = point;
			this.mScore = score;
			this.mId = idStatus;
			this.mLeftMoney = leftMoney;
			this.mBlack = black;
			this.mTotalMiles = totalMiles;
			this.mCurMoney = curMoney;
			this.mLogin = login;
			this.mDeposit = deposit;
			this.mGuide = guide;
		}
	}

	/**
	 * Ensures the table exists, drops it, recreates it from UserInfo and inserts the current
	 * fields, so after a successful insert the table holds just this row; the library's insert
	 * result is returned.
	 */
	public Boolean addUser(TAActivity context) {

		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}

		judgeTable(UserInfo.class);

		/* 只保留一条用户记录：先删表再重建 */
		sqliteDatabase.dropTable(UserInfo.class);
		UserInfo mUserInfo = new UserInfo(mUserName, mPassword, mNickName, mIsNew, mLockPin, mIdStatus, mLevel, mPoint, mScore, mLeftMoney, mBlack,
				mTotalMiles, mCurMoney, mLogin, mDeposit, mGuide);
		sqliteDatabase.creatTable(mUserInfo.getClass());

		return sqliteDatabase.insert(mUserInfo);
	}

	/**
	 * Clears the in-memory profile before touching the database, so the fields are reset even if
	 * the drop fails; with no table it returns true.
	 */
	public Boolean deleteUser(TAActivity context, String Id) {
		/* 清空user信息 */
		init();

		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}

		if (sqliteDatabase.hasTable(UserInfo.class)) {
			return sqliteDatabase.dropTable(UserInfo.class);
		}
		return true;
	}

	/**
	 * Writes the current profile fields to the row whose mUserName matches the current user name.
	 * The name and mLockPin are not included, and if no row matches, for example right after
	 * judgeTable created an empty table, nothing changes.
	 */
	public Boolean updataUser(TAActivity context) {
		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}
		judgeTable(UserInfo.class);

		ContentValues cv = new ContentValues();
		cv.put("mIsNew", mIsNew);
		cv.put("mNickName", mNickName);
		cv.put("mLevel", mLevel);
		cv.put("mPoint", mPoint);
		cv.put("mScore", mScore);
		cv.put("mId", mIdStatus);
		cv.put("mPassword", mPassword);
		cv.put("mLeftMoney", mLeftMoney);
		cv.put("mBlack", mBlack);
		cv.put("mTotalMiles", mTotalMiles);
		cv.put("mCurMoney", mCurMoney);
		cv.put("mLogin", mLogin);
		cv.put("mDeposit", mDeposit);
		cv.put("mGuide", mGuide);
		String tableName = TADBUtils.getTableName(UserInfo.class);
		return sqliteDatabase.update(tableName, cv, "mUserName=?", new String[] { mUserName });

	}

	/* user info */
	public Boolean getUserInfo(TAActivity context) {
		if (sqlitePool == null || sqliteDatabase == null) {
			sqlitePool = context.getTAApplication().getSQLiteDatabasePool();
			sqliteDatabase = sqlitePool.getSQLiteDatabase();
		}

		judgeTable(UserInfo.class);
		String tablename = TADBUtils.getTableName(UserInfo.class);

		ArrayList<TAHashMap<String>> mUserInfoList = sqliteDatabase.query("SELECT * from " + tablename, null);

		if (mUserInfoList.isEmpty()) {
			return false;
		} else {
			mUserName = mUserInfoList.get(0).get("mUserName");
			mPassword = mUserInfoList.get(0).get("mPassword");
			mNickName = mUserInfoList.get(0).get("mNickName");
			mIsNew = mUserInfoList.get(0).get("mIsNew");
			mLockPin = mUserInfoList.get(0).get("mLockPin");
			mIdStatus = mUserInfoList.get(0).get("mId");
			mLevel = mUserInfoList.get(0).get("mLevel");
			mPoint = mUserInfoList.get(0).get("mPoint");
			mScore = mUserInfoList.get(0).get("mScore");
			mLeftMoney = mUserInfoList.get(0).get("mLeftMoney");
			mStatus = true;
			mBlack = mUserInfoList.get(0).get("mBlack");
			mTotalMiles = mUserInfoList.get(0).get("mTotalMiles");
			mCurMoney = mUserInfoList.get(0).get("mCurMoney");
			mLogin = mUserInfoList.get(0).get("mLogin");
			mDeposit = mUserInfoList.get(0).get("mDeposit");
			mGuide = mUserInfoList.get(0).get("mGuide");

			if (mUserName != null && mPassword != null) {
				return true;
			} else {
				return false;
			}
		}

	}

	/**
	 * Creates the table for the class only when the library reports it missing; addUser and the
	 * read and update methods rely on it.
	 */
	private void judgeTable(Class<?> cls) {
		if (!sqliteDatabase.hasTable(cls)) {
			sqliteDatabase.creatTable(cls);
		}
	}

	/**
	 * Only appends to the in-memory charge list; nothing is written to the database.
	 */
	public void addPayRecord(TAActivity context, PayInfo payinfo) {
		userChargeList.add(payinfo);
	}

}
