/*
 * Keeps one shared Baidu location client for the app and routes each fix into the User model and
 * the main map screen. startMapLoc builds the client, registers the listener and applies the
 * options, and it starts the client only if the options were applied. MyLocationListener copies
 * each fix into User and pushes it to MainActivity when that exists. It then runs the "show my
 * location" animation once, either straight away when the fix has no address or through
 * refreshMyLoc after the address text is refreshed. The mNeedAnimate flag is set by
 * requestLocation and cleared after the animation or the failure toast, and it shares that role
 * with App's first-location flag.
 */
package cn.galvomex.map;

import android.app.Application;

import cn.galvomex.activity.MainActivity;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.ToastUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MyLocationData;

/**
 * 此类封装了地图定位相关处理
 */

public class BaiduMapLoc {

	// 定位相关
	public LocationClient mLocClient = null;
	/**
	 * Created once per instance and registered with every new client that startMapLoc builds.
	 */
	public BDLocationListener myListener = new MyLocationListener();
	private Application mApp = null;
	/**
	 * Shared instance, created lazily by getInstance.
	 */
	private static BaiduMapLoc locInstance = null;


	// 是否需要执行动画
	private Boolean mNeedAnimate = false;
	/**
	 * 定位相关参数
	 */
	private String mCoordType;
	/**
	 * The parameter fields below are filled by setLocationParams and read by setLocationOption, so
	 * they hold nothing useful until startMapLoc has called both.
	 */
	private LocationClientOption.LocationMode mLocationMode;
	private int mScanSpan;
	private boolean mIsNeedAddress;
	private boolean mIsNeedDirection;
	/**
	 * True only after setLocOption returned without throwing; it decides whether start() is
	 * called.
	 */
	private boolean mLocationInit;

	public static BaiduMapLoc getInstance() {
		if (locInstance == null) {
			locInstance = new BaiduMapLoc();
		}
		return locInstance;
	}

	/**
	 * 开始地图定位
	 * 
	 * @param app
	 *            应用
	 */
	public void startMapLoc(Application app) {

		// A running client is kept as is, so a second call neither builds another client nor
		// registers the listener again.
		if (mLocClient != null && mLocClient.isStarted()) {
			return;
		}

		// Stored because the listener and requestLocation need a context for their toasts.
		mApp = app;
		// 构造定位服务对象
		mLocClient = new LocationClient(mApp);

		// 注册监听函数
		mLocClient.registerLocationListener(myListener);

		// 初始化定位参数
		setLocationParams();
		// Must follow setLocationParams, because the option builder reads the fields that call
		// fills.
		setLocationOption();

		// 启动定位
		if (mLocationInit) {
			// If applying the options threw, the client exists but is never started, so stopMapLoc
			// and requestLocation both treat it as inactive.
			mLocClient.start();
		}
	}

	/**
	 * 停止地图定位
	 */
	public void stopMapLoc() {



		// After a stop the client is no longer started, so the next startMapLoc builds a fresh
		// client instead of restarting this one.
		if (mLocClient == null || !mLocClient.isStarted()) {
			return;
		}

		// 停止定位
		mLocClient.stop();
	}

	/**
	 * 初始化定位参数
	 */
	private void setLocationParams() {
		// 设置定位模式
		mLocationMode = LocationClientOption.LocationMode.Hight_Accuracy;

		// 设置发起定位请求的间隔时长
		mScanSpan = 60000;
		// 设置是否需要地址信息
		mIsNeedAddress = true;

		// 设置坐标类型
		mCoordType = "bd09ll";
		// 设置是否需要位置方向
		mIsNeedDirection = true;
	}

	/**
	 * 设置地图定位参数
	 */
	private void setLocationOption() {

		try {
			LocationClientOption locOption = new LocationClientOption();
			locOption.setLocationMode(mLocationMode);
			locOption.setCoorType(mCoordType);
			locOption.setScanSpan(mScanSpan);
			locOption.setNeedDeviceDirect(mIsNeedDirection);
			locOption.setIsNeedAddress(mIsNeedAddress);
			// GPS is requested on every setup; no parameter field controls it.
			locOption.setOpenGps(true);
			mLocClient.setLocOption(locOption);
			mLocationInit = true;
		} catch (Exception e) {
			// 对可能出现的异常进行处理
			// 添加错误日志
			FileWriterUtil.appendError(e); // 添加用户的错误日志
			// 处理异常
			e.printStackTrace();
			// With this flag false, startMapLoc leaves the client unstarted.
			mLocationInit = false;
		}
	}

	/**
	 * 定位SDK监听函数
	 */

	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is silent unless the user asked for a location; then one toast is shown
			// and the flag is cleared, so repeated null callbacks do not toast again.
			if (location == null) {
				if (mNeedAnimate) {
					// 提示定位失败信息
					ToastUtil.showToast(mApp.getApplicationContext(),
							"定位失败,请检查网络并重试");
					mNeedAnimate = false;
				}
				return;
			}

			// When a fix has no address, the previous city and address in User are kept.
			if ( location.hasAddr() ){
				// 更新用户信息并显示用户地址
				User.getInstance().setCity(location.getCity());
				User.getInstance().setAddress(location.getAddrStr());

			}
			// 设置定位数据
			User.getInstance().setLatitude(
					(int) (location.getLatitude() * 1000000));
			// The latitude above and the longitude here are stored as int millionths of a degree,
			// and the cast truncates: 116.4041234 becomes 116404123.4 and is stored as 116404123.
			User.getInstance().setLontitude(
					(int) (location.getLongitude() * 1000000));
			User.getInstance().setRadius(location.getRadius());
			User.getInstance().setDirection(location.getDirection());

			// The accuracy handed to the map is fixed at 0, while the radius is stored only in
			// User.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(0)
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(location.getDirection())
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			// 显示自身位置
			if (MainActivity.getInstance() != null) {
				// The User update above happens even when no MainActivity exists; only the map
				// refresh is skipped.
				MainActivity.getInstance().doRefreshMyLoc(locData);
			}
			// 更新用户信息并显示用户地址
			if (!location.hasAddr()) {
				// 需要执行动画则执行，已经显示了自己的当前位置
				// 需要执行动画，不需要显示地址信息，且已经显示自身位置，直接执行动画操作
				if ((mNeedAnimate || App.getInstance().getisFristLocation())
						&& MainActivity.getInstance() != null) {
					// This path has no address, so the animation is run with false, and both flags
					// are cleared so it runs once per request or once for the first fix.
					MainActivity.getInstance().doAnimateMyLoc(false);
					mNeedAnimate = false;
					App.getInstance().setisFristLocation(false);
				}
			} else {
				// This path has an address, so the address display is refreshed first and the
				// animation then runs with true.
				refreshMyLoc(location);
			}
		}

	}

	/**
	 * 刷新自身位置
	 * 
	 * @param location
	 *            位置信息
	 */
	private void refreshMyLoc(BDLocation location) {

		if ( MainActivity.getInstance() != null && location.hasAddr() ){
			MainActivity.getInstance().refreshLocateAddress();
			// On a user request or on the first fix; both flags are cleared before animating, so it
			// runs once.
			if (mNeedAnimate || App.getInstance().getisFristLocation()) {
				mNeedAnimate = false;
				App.getInstance().setisFristLocation(false);
				MainActivity.getInstance().doAnimateMyLoc(true);
			}
		}


	}


	/**
	 * 开始自身定位
	 */
	public void requestLocation() {

		// When the client is not running, no toast is shown and no animation is requested.
		if (mLocClient != null && mLocClient.isStarted()) {
			// 显示正在定位Toast消息
			ToastUtil.showToast(mApp.getApplicationContext(),
					"正在定位......");

			// 标记需要执行动画
			mNeedAnimate = true;

			// 客户端请求定位
			mLocClient.requestLocation();
		}

		// The clicked flag is reset on every call, including when no request was sent.
		App.getInstance().setclicked(false);
	}



}
