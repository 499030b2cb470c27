/*
 * Holds application-wide state as the Android Application instance: static fields that any screen
 * reads, plus instance flags reached through getInstance with plain getters and setters. mInstance
 * is set in onCreate, so getInstance returns null until the application has been created, and
 * FileWriterUtil checks for that. The network flag starts from the active connection at launch and
 * afterwards changes only through setNetWorkStatus.
 */
package cn.galvomex.app.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.ta.TAApplication;

/**
 * 应用程序类，保存全局的状态标志
 */
public class App extends TAApplication {

	/**
	 * Written only in onCreate; nothing here clears it.
	 */
	private static App mInstance = null;

	/** 一键救援电话，由获取周边车辆的应答给出 */
	public static String HelpPhone = "";
	/** 救援电话所属单位名称 */
	public static String HelpEntityName = "";
	/** 是否从主界面进入（消息、账户等界面） */
	public static boolean isFromMain = false;
	/** 每个命令ID最近一次发送的时间（yyyy-MM-dd HH:mm:ss），下标为命令ID */
	public static String[] CommandTimequeu = new String[64];

	/** 是否正在处理一次点击 */
	private boolean mClicked = false;
	/** 下一次请求是否使用https */
	private boolean mIsHttps = false;
	/** 网络是否连接 */
	private boolean mNetWorkStatus = false;
	/** 是否首次打开 */
	private boolean mFirstOpen = true;
	/** 主界面是否在后台 */
	private boolean mMainWorkBackGround = false;
	/** 为true时不弹出确认框 */
	private boolean mONTAP_OR_NOT = false;
	/** 确认框是否正在显示 */
	private boolean mPOP_OR_NOT = false;
	/** 是否首次定位 */
	private boolean mIsFristLocation = true;
	/** 是否弹出焦点车辆的信息 */
	private boolean mIsPopCarInfo = false;
	/** 下一次周边车辆应答前是否清空车辆列表 */
	private boolean mIsClearcarInfoList = false;
	/** 后台命令连续断网的次数 */
	private int mDisConnectNumber = 0;
	/** 浏览器界面显示的地址 */
	private String mURL = "";

	public static App getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// 启动时的网络状态
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// disconnected instead of throwing.
		mNetWorkStatus = info != null && info.isConnected();
	}

	/** 网络正常时为true */
	public boolean getNormalStatus() {
		// Reads the same flag as getNetWorkStatus, so both give the launch value until
		// setNetWorkStatus changes it.
		return mNetWorkStatus;
	}

	public DisplayMetrics getMetric() {
		return getResources().getDisplayMetrics();
	}

	public boolean getclicked() {
		return mClicked;
	}

	public void setclicked(boolean clicked) {
		// Nothing here clears the flag again; whoever sets it must reset it.
		this.mClicked = clicked;
	}

	public boolean getisHttps() {
		return mIsHttps;
	}

	public void setisHttps(boolean isHttps) {
		this.mIsHttps = isHttps;
	}

	public boolean getNetWorkStatus() {
		return mNetWorkStatus;
	}

	public void setNetWorkStatus(boolean netWorkStatus) {
		this.mNetWorkStatus = netWorkStatus;
	}

	public boolean getFirstOpen() {
		return mFirstOpen;
	}

	public void setFirstOpen(boolean firstOpen) {
		this.mFirstOpen = firstOpen;
	}

	public boolean getMainWorkBackGround() {
		return mMainWorkBackGround;
	}

	public void setMainWorkBackGround(boolean mainWorkBackGround) {
		this.mMainWorkBackGround = mainWorkBackGround;
	}

	public boolean getONTAP_OR_NOT() {
		return mONTAP_OR_NOT;
	}

	public void setONTAP_OR_NOT(boolean ontap) {
		this.mONTAP_OR_NOT = ontap;
	}

	public void setPOP_OR_NOT(boolean pop) {
		this.mPOP_OR_NOT = pop;
	}

	public boolean getisFristLocation() {
		return mIsFristLocation;
	}

	public void setisFristLocation(boolean isFristLocation) {
		this.mIsFristLocation = isFristLocation;
	}

	public boolean getisPopCarInfo() {
		return mIsPopCarInfo;
	}

	public void setisPopCarInfo(boolean isPopCarInfo) {
		this.mIsPopCarInfo = isPopCarInfo;
	}

	public boolean getisClearcarInfoList() {
		return mIsClearcarInfoList;
	}

	public void setisClearcarInfoList(boolean isClearcarInfoList) {
		// Only stores the flag; clearing the car list itself is left to the code that reads it.
		this.mIsClearcarInfoList = isClearcarInfoList;
	}

	public int getdisConnectNumber() {
		return mDisConnectNumber;
	}

	public void setdisConnectNumber(int disConnectNumber) {
		// A plain counter; incrementing and resetting are left to the caller.
		this.mDisConnectNumber = disConnectNumber;
	}

	public String getURL() {
		return mURL;
	}

	public void setURL(String url) {
		this.mURL = url;
	}
}
