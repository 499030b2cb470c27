/*
 * Runs the main map screen of a car-rental client. It shows a Baidu map with markers for cars,
 * parks, a search point and a GPS fence rectangle, and it reacts to taps, long presses and camera
 * moves. Car and user data live in the Cars and User singletons, with coordinates held as integers
 * in millionths of a degree and divided by 1E6 to build a LatLng. Every show or hide path reads
 * and updates the string infoWindowStatus and the marker maps keyed by car id. Resume starts
 * location updates and a set of timer handlers, while pause, stop and disconnect stop them.
 */
package cn.galvomex.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import android.widget.ZoomControls;

import cn.galvomex.app.command.RentCommand;
import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.Notify;
import cn.galvomex.app.model.SearchHistroy;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;
import cn.galvomex.map.BaiduMapLoc;
import cn.galvomex.state.RentContext;
import cn.galvomex.timerHandler.TimerFactory;
import cn.galvomex.timerHandler.TimerHandlerBase;
import cn.galvomex.utils.BitmapUtil;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.view.LeftButtonView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.UiSettings;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.ta.annotation.TAInjectView;
import com.ta.util.netstate.TANetWorkUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Single activity that owns the map, its overlays and the bottom action panel. Other classes reach
 * it through the static getInstance() and call its public refresh methods (doRefreshCars,
 * doRefreshMyCar, doRefreshParks, refreshCarDriveTab and so on) to push new Cars or User data onto
 * the map.
 */
@SuppressLint ( "InflateParams" )
public class MainActivity extends BaseActivity {
	// Target of setPopStatus: HIDE closes a car window and clears the focus car, SHOW_ME pops the
	// user's own car, and SHOW_CAR pops whichever car is passed in.
	public enum CarPopStatus {
		HIDE, SHOW_ME, SHOW_CAR
	}

	// Set at the very end of onCreate, so getInstance() returns null before that point. It keeps
	// pointing at this activity for as long as the process lives.
	static MainActivity mContext = null;
	// True from onCreate until updateMenu first sees a non-empty menu list. While true, updateMenu
	// only adds menu views and removes none.
	private boolean isFirst;
	// Top-left and bottom-right corners of the visible map, written by doGetMapSpan. setArroundCar
	// uses them to skip cars outside the view. Both stay null until the first span is taken.
	LatLng ltPoint;
	LatLng rbPoint;

	Boolean mIsLogin = false;
	Boolean mDoubleBackToExitPressedOnce = false;
	private BaiduMap mBaiduMap;
	@TAInjectView(id = R.id.bmapsView)
	MapView mMapView;
	private UiSettings mUiSettings;
	private TextView mTvCar;
	private TextView mTvMe;
	private int mMyPopGap;
	private int mCarGap;
	private int mIconHeight;
	private View mVMe;
	private View mVCar;
	private BitmapDescriptor mBmpCarbusy;
	private BitmapDescriptor mBmpCarunavailable;
	private BitmapDescriptor mBmpCarfree;
	private BitmapDescriptor mBmpCarhide;
	private BitmapDescriptor mBmpPark;
	// Car markers keyed by car id. Every marker added here has its title set to that same id,
	// which is how marker clicks and the removal sweep in setArroundCar map a marker back to a
	// car.
	private Map<String, Marker> OverlayItemFindCarList = new HashMap<String, Marker>();
	// Park markers and their radius circles, keyed "park"+i and "parkRadius"+i by list position.
	// doRefreshParks empties and rebuilds both maps on each call.
	private Map<String, Marker> OverlayItemParkList = new HashMap<String, Marker>();
	private Map<String, Overlay> OverlayItemParkRadius = new HashMap<String, Overlay>();
	// The single fence polygon currently on the map. doRefreshGpsFence removes it before drawing a
	// new one, so at most one fence exists at a time.
	private Overlay GPSOverlay = null;
	// Pin for a searched or long-pressed place. showMyPopupOverlay creates it once and then only
	// moves it, and doAnimateMyLoc removes it and sets it back to null.
	private Marker SearchMarker = null;

	SimpleSideDrawer mSideDrawer;
	@TAInjectView(id = R.id.btnStart)
	Button mBtnStart;
	@TAInjectView(id = R.id.imageNav)
	ImageView mImageNav;
	@TAInjectView(id = R.id.btnLogin)
	Button mBtnregister;
	@TAInjectView(id = R.id.btnFindCar)
	Button mBtnCarFind;
	@TAInjectView(id = R.id.btnFindNextCar)
	Button mBtnCarFindNext;
	@TAInjectView(id = R.id.btnMyCar)
	Button mBtnCarLoc;

	@TAInjectView(id = R.id.btnMyCarByDrive)
	Button mBtnCarLocByDrive;

	@TAInjectView(id = R.id.btnOrder)
	Button mBtnCarOrder;
	@TAInjectView(id = R.id.btnDrive)
	Button mBtnCarDrive;
	@TAInjectView(id = R.id.btnDriveDirect)
	Button mBtnCarDriveDirect;

	@TAInjectView(id = R.id.btnDropOff)
	Button mBtnCarReturn;
	@TAInjectView(id = R.id.btnCancelCar)
	Button mBtnCarCancel;
	@TAInjectView(id = R.id.btnLockCar)
	Button mBtnCarLock;

	@TAInjectView(id = R.id.btnLocation)
	Button mBtnLoc;
	@TAInjectView(id = R.id.etAddress)
	EditText mEtAdrr;
	@TAInjectView(id = R.id.btnshare)
	Button mBtnShare;
	@TAInjectView(id = R.id.btnQRScan)
	Button mBtnQRScan;
	@TAInjectView(id = R.id.btnLiveDetail)
	Button mBtnLiveDetail;
	@TAInjectView(id = R.id.layoutCarLiveInfo)
	RelativeLayout mLayoutCarLiveinfo;
	@TAInjectView(id = R.id.tvContinueCourseNum)
	TextView mTvDriveLeftMile;
	@TAInjectView(id = R.id.tvTravelledDistanceNum)
	TextView mTvDriveCurMile;
	@TAInjectView(id = R.id.tvTravelledCostNum)
	TextView mTvDriveCost;
	@TAInjectView(id = R.id.tvCurrentBalanceNum)
	TextView mTvDriveLeftMoney;
	@TAInjectView(id = R.id.tvCurrentSpeedNum)
	TextView mTvDriveSpeed;
	@TAInjectView(id = R.id.tvTravelledTimeNum)
	TextView mTvDriveTime;
	@TAInjectView(id = R.id.main_bottom_viewFlipper)
	ViewFlipper mVf;

	@TAInjectView(id = R.id.tvBarMsg)
	TextView mTvBarMsg;

	View mSettingView;
	View mSelfView;
	Button mBtnWallet;
	Button mBtnSetNickName;
	Button mBtnCarRecord;
	Button mBtnDrive;
	Button mBtnHelpPhone;
	Button mBtnSoftWare;
	@TAInjectView(id = R.id.btnsetting)
	Button mBtnSetting;

	private SensorManager sensorManager;
	private Vibrator vibrator;

	ArrayList<TimerHandlerBase> mTimerHandlers;

	private BroadcastReceiver mReceiver;

	// False until doAnimateMyLoc runs once. Until then doGetMapSpan and setStart use a fixed
	// coordinate box instead of projecting the screen corners, because the camera has not yet been
	// placed on the user.
	private boolean isLocation = false;
	// Set while a camera move comes from a marker tap or a find-car action, so onMapStatusChange
	// does not re-show the start button mid-animation. It is cleared in onMapStatusChangeFinish.
	private boolean isLoc;

	public void setltPoint(LatLng point) {
		this.ltPoint = point;
	}

	public void setrbPoint(LatLng point) {
		this.rbPoint = point;
	}

	public LatLng getltPoint() {
		return ltPoint;
	}

	public LatLng getrbPoint() {
		return rbPoint;
	}

	public static MainActivity getInstance() {
		return mContext;
	}

	// A flag of 1 shows one label on the lock button, and any other value shows the other label.
	public void changeLockButton(int flag) {
		if (flag == 1) {
			mBtnCarLock.setText("锁车");
		} else {
			mBtnCarLock.setText("解锁");
		}
	}

	// Rebuilds the server-driven entries in the left drawer. Each menu's mindex selects the odd
	// child slot mindex*2+1; for example, an mindex of "2" goes to position 5, leaving even slots
	// for the fixed rows. On calls after the first non-empty list, views at those same slots are
	// removed first so entries are replaced rather than duplicated.
	public void updateMenu() {
		ArrayList<User.Menus> MenusMapList = User.getInstance().getMenusMapList();
		mSideDrawer.setLeftBehindContentView(R.layout.leftsetting);
		LinearLayout layout = (LinearLayout) findViewById(R.id.leftsetting);
		// On the first pass nothing is removed. The flag only turns off once a non-empty list has
		// been added, so earlier empty lists keep skipping removal.
		if (isFirst) {
			if (MenusMapList != null && MenusMapList.size() != 0) {
				isFirst = false;
			}

		} else {
			for (User.Menus m : MenusMapList) {
				layout.removeViewAt(Integer.parseInt(m.mindex) * 2 + 1);
			}
		}

		for (User.Menus m : MenusMapList) {
			LeftButtonView btn = new LeftButtonView(this);
			btn.setMenuItem(m, this);
			layout.addView(btn, Integer.parseInt(m.mindex) * 2 + 1);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		User.getInstance().getUserInfo(this);
		refreshSoftwareVersion();
		UserCommand.getInstance().doGetFeedBackOptions(this);
		initTimeHandlers();
		regBroadCastReceiver();
		initMapView();
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		mContext = this;
		isFirst = true;

	}

	// Hides the built-in zoom buttons by scanning the MapView's children for ZoomControls. It then
	// centres on the stored user position at zoom 15, or only sets zoom 15 when either stored
	// coordinate is 0. Finally it locks rotate, overlook and compass, and wires the bitmaps and
	// listeners.
	private void initMapView() {
		int count = mMapView.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = mMapView.getChildAt(i);
			if (child instanceof ZoomControls) {
				child.setVisibility(View.INVISIBLE);
			}
		}

		mBaiduMap = mMapView.getMap();
		// A stored value of 0 means no known position. For example, a latitude of 30292350 becomes
		// 30.29235 degrees after dividing by 1E6.
		if (User.getInstance().getLatitude() != 0 && User.getInstance().getLontitude() != 0) {
			LatLng cenpt = new LatLng(User.getInstance().getLatitude() / 1E6, User.getInstance()
					.getLontitude() / 1E6);
			MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.setMapStatus(mMapStatusUpdate);
		} else {
			MapStatusUpdate msu = MapStatusUpdateFactory.zoomTo(15);
			mBaiduMap.setMapStatus(msu);
		}



		mUiSettings = mBaiduMap.getUiSettings();
		mUiSettings.setZoomGesturesEnabled(true);

		mUiSettings.setScrollGesturesEnabled(true);
		mUiSettings.setRotateGesturesEnabled(false);
		mUiSettings.setOverlookingGesturesEnabled(false);
		mUiSettings.setCompassEnabled(false);

		initBmpResource();
		initMarkerClickEvent();
		initMapClickEvent();
		mBaiduMap.setMyLocationEnabled(true);
	}

	// Inflates the two pop-up layouts once and reuses their text views for every info window. It
	// also derives the pixel offsets that lift windows above their icons: mCarGap and searchGap
	// are the icon's intrinsic height times the screen density (a height of 40 at density 2.0
	// gives 80), while mMyPopGap is a fixed 30.
	private void initBmpResource() {
		mVCar = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.car_pop_layout, null);
		mTvCar = (TextView) mVCar.findViewById(R.id.tvCarInfo);

		mVMe = LayoutInflater.from(mMapView.getContext()).inflate(R.layout.map_pop_layout, null);
		mTvMe = (TextView) mVMe.findViewById(R.id.tvMyLoc);

		mIconHeight = BitmapUtil.getBitmapDrawable(mMapView.getResources().getDrawable(R.drawable.car_busy))
				.getIntrinsicHeight();
		mCarGap = (int) (mIconHeight * App.getInstance().getMetric().density);

		mMyPopGap = 30;
		int searchIconHeight = BitmapUtil.getBitmapDrawable(
				mMapView.getResources().getDrawable(R.drawable.ic_room_grey600_48dp)).getIntrinsicHeight();
		searchGap = (int) (searchIconHeight * App.getInstance().getMetric().density);

		mBmpCarbusy = BitmapDescriptorFactory.fromResource(R.drawable.car_busy);
		mBmpCarunavailable = BitmapDescriptorFactory.fromResource(R.drawable.car_unavailable);
		mBmpCarfree = BitmapDescriptorFactory.fromResource(R.drawable.car_free);
		mBmpCarhide = BitmapDescriptorFactory.fromResource(R.drawable.car_hide);

		mBmpPark = BitmapDescriptorFactory.fromResource(R.drawable.park);

	}


	private void initMapClickEvent() {

		// Long press works only while the user has no active car (ON_FREE). It resets to the free
		// panel, reverse-geocodes the pressed point, and on success turns that place into the
		// current search location.
		mBaiduMap.setOnMapLongClickListener(new BaiduMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng point) {
				mBaiduMap.hideInfoWindow();
				infoWindowStatus = "HIDE";
				if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_FREE) {
					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
					GeoCoder geoCoder = GeoCoder.newInstance();
					OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {

						@Override
						public void onGetGeoCodeResult(GeoCodeResult result) {
						}

						@Override
						public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
							// On success, the search point is stored back as integer microdegrees
							// (for example, 30.271472 becomes 30271472 after the cast). The
							// address bar switches from the user's own address to this search
							// address before the search pop-up is shown.
							if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR
									&& result.getLocation() != null) {
								User.getInstance().setShowMyAddr(false);
								User.getInstance().setSearchLat((int) (result.getLocation().latitude * 1E6));
								User.getInstance().setSearchLong((int) (result.getLocation().longitude * 1E6));
								User.getInstance().setSearchAddr(result.getAddress());
								User.getInstance().setSearchCity(result.getAddressDetail().city);

								MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(result.getLocation());
								mBaiduMap.animateMapStatus(u);
								refreshSearchAddress();
								showMyPopupOverlay(1);

							} else {
								Toast.makeText(MainActivity.this, "抱歉，未能找到结果", Toast.LENGTH_LONG)
								.show();
							}

						}
					};
					geoCoder.setOnGetGeoCodeResultListener(listener);

					ReverseGeoCodeOption opt = new ReverseGeoCodeOption().location(point);
					geoCoder.reverseGeoCode(opt);
				}

			}
		});

		// A plain tap brings back the start button when the user has no car, closes any info
		// window, and returns the bottom panel to the free page if the user is in the free state.
		mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
			@Override
			public boolean onMapPoiClick(MapPoi mapPoi) {
				return false;
			}

			@Override
			public void onMapClick(LatLng point) {
				if (Cars.getInstance().getMyCar() == null) {
					mBtnStart.setVisibility(View.VISIBLE);
					mImageNav.setVisibility(View.VISIBLE);
					mBtnStart.setClickable(true);

					// Scales the button's width from 10% to full from its left edge (pivot 0,0)
					// while it fades from 20% to full opacity, both over 300 ms.
					AnimationSet animSet = new AnimationSet(true);
					ScaleAnimation sa = new ScaleAnimation(0.1f, 1.0f, 1.0f, 1.0f, 0f, 0f);
					sa.setDuration(300);
					AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
					aa.setDuration(300);
					animSet.addAnimation(sa);
					animSet.addAnimation(aa);
					mBtnStart.startAnimation(animSet);
				}

				infoWindowStatus = "HIDE";
				mBaiduMap.hideInfoWindow();

				if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_FREE) {

					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
				}
			}
		});

		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {
				// The start button reappears during a camera drag only when the user has no car,
				// the move was not started by a marker or find action, and no car is in focus.
				if (Cars.getInstance().getMyCar() == null && !isLoc) {
					if (Cars.getInstance().getFocus() == null) {
						mBtnStart.setVisibility(View.VISIBLE);
						mImageNav.setVisibility(View.VISIBLE);
						mBtnStart.setClickable(true);
						AnimationSet animSet = new AnimationSet(true);
						ScaleAnimation sa = new ScaleAnimation(0.1f, 1.0f, 1.0f, 1.0f, 0f, 0f);
						sa.setDuration(300);
						AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
						aa.setDuration(300);
						animSet.addAnimation(sa);
						animSet.addAnimation(aa);
						mBtnStart.startAnimation(animSet);

					}
				}
			}

			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				doGetMapSpan();
				App.getInstance().setisPopCarInfo(true);

				doRefreshArroundCar();
				isLoc = false;

			}
		});

	}

	// Handles taps on any marker by its title, which is a car id for car markers. The method
	// itself always returns false; only the listener's return value matters to the map.
	private Boolean initMarkerClickEvent() {
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				mBtnStart.setVisibility(View.GONE);
				mImageNav.setVisibility(View.GONE);
				mBtnStart.setClickable(false);
				isLoc = true;
				try {
					// In the free state, a tapped car is shown only to a logged-in user (non-empty
					// name and password). The order and drive buttons are enabled only when that
					// car's status is "0". A title that matches no car returns false, leaving the
					// tap to the map's default handling.
					if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_FREE) {
						String carId = marker.getTitle();
						ArrayList<Cars.CarInfo> carInfos = Cars.getInstance().getCarList();

						for (int i = 0; i < carInfos.size(); ++i) {
							if (carId.equals(carInfos.get(i).carId)) {
								if (User.getInstance().getUserName().equals("")
										|| User.getInstance().getPassword().equals("")) {
									Toast.makeText(MainActivity.this, "请先登录", Toast.LENGTH_LONG).show();
									return true;
								}
								doAnimatedPointLoc(carInfos.get(i).carLatitude, carInfos.get(i).carLongtitude);

								if (carInfos.get(i).carStatus.equals("0")) {
									setDriveButton(true);
								} else {
									setDriveButton(false);
								}

								RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FIND);
								setPopStatus(CarPopStatus.SHOW_CAR, Cars.getInstance().getCarList().get(i));
								return true;
							}
						}

						return false;
					} else {
						// While the user holds a car, tapping their own car recentres on it and
						// pops its window only in ON_ORDER. Tapping another listed car pops that
						// car's window instead.
						if (marker.getTitle().equals(Cars.getInstance().getMyCar().carId)) {
							if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_ORDER) {
								setPopStatus(CarPopStatus.SHOW_CAR, Cars.getInstance().getMyCar());
							}
							doAnimatedPointLoc(Cars.getInstance().getMyCar().carLatitude,
									Cars.getInstance().getMyCar().carLongtitude);
							return true;
						}
						String carId = marker.getTitle();
						ArrayList<Cars.CarInfo> carInfos = Cars.getInstance().getCarList();

						for (int i = 0; i < carInfos.size(); ++i) {
							if (carId.equals(carInfos.get(i).carId)) {
								doAnimatedPointLoc(carInfos.get(i).carLatitude, carInfos.get(i).carLongtitude);
								setPopStatus(CarPopStatus.SHOW_CAR, Cars.getInstance().getCarList().get(i));
								return true;
							}
						}
						return true;
					}
				} catch (Exception e) {
					FileWriterUtil.appendError(e);
					LogUtil.i(this, "onTap  car " + e);
				}

				return true;
			}
		});
		return false;
	}

	// Converts the screen corners (0,0) and (width,height) to map coordinates through the
	// projection and stores them as the top-left and bottom-right span. Before the first
	// self-locate it uses the fixed box instead. Failures are logged and the previous span is
	// kept.
	public void doGetMapSpan() {
		if (mMapView != null) {
			try {
				final int height = mMapView.getHeight();
				final int width = mMapView.getWidth();
				LatLng pointLeft;
				LatLng pointRight;
				if(!isLocation){
					pointLeft   = new LatLng(30.292350, 120.110956);
					pointRight   = new LatLng(30.250594,120.144921);
				}else{
					pointLeft = mMapView.getMap().getProjection().fromScreenLocation(new Point(0, 0));
					pointRight = mMapView.getMap().getProjection().fromScreenLocation(new Point(width, height));
				}

				setltPoint(pointLeft);
				setrbPoint(pointRight);
			} catch (Exception e) {
				FileWriterUtil.appendError(e);
				LogUtil.i(this, "doGetMapSpan " + e);
			}
		}

	}

	// Pushes a new location fix to the map's location layer in NORMAL mode with direction enabled
	// and the default icon. Any "my location" window is then closed, since its text and position
	// may now be stale.
	public void doRefreshMyLoc(MyLocationData locData) {
		doIsShowLocation();
		mBaiduMap.setMyLocationData(locData);
		MyLocationConfiguration config = new MyLocationConfiguration(mCurrentMode, true, null);
		mBaiduMap.setMyLocationConfigeration(config);

		if (infoWindowStatus.equals("SHOWLOCATION")) {
			mBaiduMap.hideInfoWindow();
			infoWindowStatus = "HIDE";
		}
	}

	// The location dot is turned off while a car is being driven, together with any open location
	// window. In every other state the dot is on.
	public void doIsShowLocation() {
		if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_DRIVE) {
			if (infoWindowStatus.equals("SHOWLOCATION")) {
				mBaiduMap.hideInfoWindow();
				infoWindowStatus = "HIDE";
			}
			mBaiduMap.setMyLocationEnabled(false);
		} else {
			mBaiduMap.setMyLocationEnabled(true);
		}
	}

	private MyLocationConfiguration.LocationMode mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

	// Removes the search pin and, when isShow is true and an address is known, pops the "my
	// location" window. It then animates to the stored user position at zoom 15 and switches span
	// reading to the live projection.
	public void doAnimateMyLoc(Boolean isShow) {
		LogUtil.i(this, "doAnimateMyLoc " + User.getInstance().getLatitude() + " " + User.getInstance().getLontitude());
		if (SearchMarker != null) {
			SearchMarker.remove();
			SearchMarker = null;
		}
		if (User.getInstance().getAddress() != null) {
			if (isShow) {
				showMyPopupOverlay(0);
			}
		}
		LatLng latLng = new LatLng(User.getInstance().getLatitude() / 1E6, User.getInstance()
				.getLontitude() / 1E6);
		MapStatus mMapStatus = new MapStatus.Builder().target(latLng).zoom(15).build();
		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
		mBaiduMap.animateMapStatus(mMapStatusUpdate);
		isLocation = true;
	}

	public void doAnimateCarLoc(Cars.CarInfo carInfo) {
		if (carInfo != null) {
			doAnimatedPointLoc(carInfo.carLatitude, carInfo.carLongtitude);
		}
	}

	// Animates the camera to a car or point at the close zoom of 19. A coordinate pair with either
	// value 0 is ignored, since 0 is the code's marker for "no position".
	public void doAnimatedPointLoc(int lat, int lont) {
		if (lat != 0 && lont != 0) {
			LatLng latLng = new LatLng(lat / 1E6, lont / 1E6);
			MapStatus mMapStatus = new MapStatus.Builder().target(latLng).zoom(19).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			mBaiduMap.animateMapStatus(mMapStatusUpdate);
		}
	}

	// Used when stepping through found cars. It marks the move as programmatic, hides the start
	// button and places the marker. The camera moves and the pop-up opens only when the car's
	// status is "0".
	public void doLocateFindCar(int index) {
		isLoc = true;
		mBtnStart.setVisibility(View.GONE);
		mImageNav.setVisibility(View.GONE);
		mBtnStart.setClickable(false);
		setFindCar(index);
		if (Cars.getInstance().getCarList().get(index).carStatus.equals("0")) {
			doAnimateCarLoc(Cars.getInstance().getCarList().get(index));
			setPopStatus(CarPopStatus.SHOW_CAR, Cars.getInstance().getCarList().get(index));
		}
	}

	// Adds a marker for the car at this list index, or moves its existing marker. The caller must
	// keep index within the car list.
	private void findCar(int index) {

		Marker mMarker = OverlayItemFindCarList.get(Cars.getInstance().getCarList().get(index).carId);

		if (mMarker == null) {
			addMarker(Cars.getInstance().getCarList().get(index));
		} else {
			LatLng point = new LatLng(Cars.getInstance().getCarList().get(index).carLatitude / 1E6,
					Cars.getInstance().getCarList().get(index).carLongtitude / 1E6);
			mMarker.setPosition(point);
		}
	}

	// Index 0 means a new search. In that case the car list is logged before and after, and the
	// whole visible set is synced first with setArroundCar(true). Indexes at or above getNum() are
	// ignored after the first log line.
	public void setFindCar(int index) {
		if (index == 0) {
			FileWriterUtil.appendLog(getCarListNumber("before find"));
		}

		if (Cars.getInstance().getCarList() != null && index < Cars.getInstance().getNum()) {
			if (index == 0) {
				setArroundCar(true);
			}
			findCar(index);
			if (index == 0) {
				FileWriterUtil.appendLog(getCarListNumber("after find"));
			}
			FileWriterUtil.appendLog("pop car: " + Cars.getInstance().getCarList().get(index).carNumber + "  "
					+ Cars.getInstance().getCarList().get(index).carId);
			if (Cars.getInstance().getCarList().get(index).carStatus.equals("0")) {
				setDriveButton(true);
			} else {
				setDriveButton(false);
			}
			RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FIND);
		}
	}

	// Enables the order and direct-drive buttons together and colours them with one opaque colour,
	// or disables both and colours them with another. Callers pass true exactly when the car's
	// status is "0".
	public void setDriveButton(boolean enabled) {
		if (enabled) {
			mBtnCarOrder.setBackgroundColor(0xff4caf50);
			mBtnCarDriveDirect.setBackgroundColor(0xff4caf50);
			mBtnCarDriveDirect.setEnabled(true);
			mBtnCarOrder.setEnabled(true);
		} else {
			mBtnCarOrder.setBackgroundColor(0xffb6b6b6);
			mBtnCarDriveDirect.setBackgroundColor(0xffb6b6b6);
			mBtnCarDriveDirect.setEnabled(false);
			mBtnCarOrder.setEnabled(false);
		}
	}

	// Replaces a car's marker with a freshly added one at the given microdegree position, picking
	// icon and zIndex by the same rule as addMarker. The car must already have a marker in
	// OverlayItemFindCarList.
	public void MarkerToTop(String carId, int lat, int lon) {
		Marker mMarker = OverlayItemFindCarList.get(carId);
		mMarker.remove();

		OverlayItemFindCarList.remove(carId);
		LatLng latLng = new LatLng(lat / 1E6, lon / 1E6);
		OverlayOptions overlayOptions;
		if (Cars.getInstance().getMyCar() != null && Cars.getInstance().getMyCar().carId.equals(carId)) {
			overlayOptions = new MarkerOptions().position(latLng).icon(mBmpCarbusy).zIndex(7);
		} else if (Cars.getInstance().getCarById(carId).carStatus.equals("0")) {
			overlayOptions = new MarkerOptions().position(latLng).icon(mBmpCarfree).zIndex(6);
		} else {
			overlayOptions = new MarkerOptions().position(latLng).icon(mBmpCarunavailable).zIndex(5);
		}
		Marker newMarker = (Marker) mBaiduMap.addOverlay(overlayOptions);
		newMarker.setTitle(carId);
		OverlayItemFindCarList.put(carId, newMarker);
	}

	// Builds a log line of plate numbers for the first getNum() entries of the car list, each
	// followed by two spaces.
	public String getCarListNumber(String label) {
		StringBuffer stringBuffer = new StringBuffer(label + "  CarListNumber: ");
		for (int i = 0; i < Cars.getInstance().getNum(); i++) {
			stringBuffer.append(Cars.getInstance().getCarList().get(i).carNumber);
			stringBuffer.append("  ");
		}
		return stringBuffer.toString();
	}

	// Syncs car markers with Cars. In every state except ON_DRIVE it adds or updates a marker for
	// each car inside the visible span, then sweeps out markers whose car is gone or has a 0
	// coordinate, then decides whether the focus car's window should open or close. While driving,
	// every marker except the user's own car is removed. Passing true also falls back to the free
	// panel when neither an own car nor a visible focus car exists.
	public void setArroundCar(Boolean flag) {
		Cars.CarInfo myCar = Cars.getInstance().getMyCar();
		final Cars.CarInfo fcCar = Cars.getInstance().getFocus();
		Cars.CarInfo popCar = null;
		LatLng ltPoint = getltPoint();
		LatLng rbPoint = getrbPoint();
		if (Cars.getInstance().getMyCarStatus() != Cars.CAR_STATUS.ON_DRIVE) {
			for (Cars.CarInfo aCar : Cars.getInstance().getCarList()) {
				// skip cars outside the visible map span
				if (getltPoint() != null && getrbPoint() != null) {
					// A car is kept only when it is strictly inside the box: latitude below the
					// top edge and above the bottom edge, longitude right of the left edge and
					// left of the right edge. For example, with edges 30.29/30.25 and
					// 120.11/120.14, a car at 30.27,120.12 passes, and one at 30.30 is skipped.
					if (!(aCar.carLatitude / 1E6 < ltPoint.latitude) || !(aCar.carLatitude / 1E6 > rbPoint.latitude)
							|| !(aCar.carLongtitude / 1E6 > ltPoint.longitude)
							|| !(aCar.carLongtitude / 1E6 < rbPoint.longitude)) {

						continue;
					}
				}

				if (OverlayItemFindCarList.get(aCar.carId) == null) {
					addMarker(aCar);
				} else {
					Marker mMarker = OverlayItemFindCarList.get(aCar.carId);
					LatLng latLng = new LatLng(aCar.carLatitude / 1E6, aCar.carLongtitude / 1E6);

					mMarker.setPosition(latLng);

					// The user's own car always gets the busy icon at zIndex 7, above free cars
					// (6) and unavailable cars (5), so it is never hidden beneath them.
					if (myCar != null && aCar.carId.equals(myCar.carId)) {
						mMarker.setIcon(mBmpCarbusy);
						mMarker.setZIndex(7);
					} else {
						if (aCar.carStatus.equals("0")) {
							mMarker.setIcon(mBmpCarfree);
						} else {
							mMarker.setIcon(mBmpCarunavailable);
						}
					}
				}

				if (fcCar != null && fcCar.carId.equals(aCar.carId)) {
					popCar = fcCar;
				}

			}
			// The sweep runs over every marker, not just those in view. A marker survives if it is
			// the user's own car or matches a listed car with non-zero coordinates. Removal goes
			// through it.remove() so the map is not changed while it is being iterated.
			Iterator<String> it = OverlayItemFindCarList.keySet().iterator();
			while (it.hasNext()) {
				boolean stillListed = false;
				String key = it.next();
				Marker mMarker = OverlayItemFindCarList.get(key);
				if (myCar != null && mMarker.getTitle().equals(myCar.carId)) {
					mMarker.setIcon(mBmpCarbusy);
					mMarker.setZIndex(7);
					continue;
				}
				for (Cars.CarInfo aCar : Cars.getInstance().getCarList()) {
					if (aCar.carId.equals(mMarker.getTitle())) {
						if (aCar.carLatitude != 0 && aCar.carLongtitude != 0) {

							if (aCar.carStatus.equals("0")) {
								mMarker.setIcon(mBmpCarfree);
							} else {
								mMarker.setIcon(mBmpCarunavailable);
							}
							stillListed = true;
							break;
						}
					}
				}
				if (stillListed == false) {
					mMarker.remove();

					System.out.println("remove" + mMarker.getTitle());
					it.remove();
				}

			}

			// The focus car pops only once per camera move: setisPopCarInfo(false) blocks later
			// refreshes until onMapStatusChangeFinish sets it true again. If a car window is
			// already showing, nothing is re-popped. When the focus car is not in view, any car
			// window is closed.
			if (popCar != null && App.getInstance().getisPopCarInfo()) {
				if (!infoWindowStatus.equals("SHOWCAR")) {
					setPopStatus(CarPopStatus.SHOW_CAR, popCar);
					if (popCar.carStatus.equals("0")) {
						setDriveButton(true);
					} else {
						setDriveButton(false);
					}
					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FIND);
					App.getInstance().setisPopCarInfo(false);
				}
			} else {
				if (infoWindowStatus.equals("SHOWCAR")) {
					mBaiduMap.hideInfoWindow();
					infoWindowStatus = "HIDE";
				}
			}

			if (flag && myCar == null && popCar == null) {
				if (infoWindowStatus.equals("SHOWCAR")) {
					mBaiduMap.hideInfoWindow();
					infoWindowStatus = "HIDE";
				}
				RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);

			}
		} else {
			removeAllMarker();
		}

	}

	public void afterSuccessRefreshMyLoc() {
		doRefreshAddrBar();
	}

	// Creates a car marker only when both coordinates are non-zero. Icon and zIndex are busy/7 for
	// the user's car, free/6 for status "0", and unavailable/5 otherwise. The marker is titled and
	// keyed by car id so later lookups and clicks find it.
	public void addMarker(Cars.CarInfo aCar) {
		if (aCar.carLatitude != 0 && aCar.carLongtitude != 0) {
			OverlayOptions overlayOptions;
			LatLng latLng = new LatLng(aCar.carLatitude / 1E6, aCar.carLongtitude / 1E6);
			if (Cars.getInstance().getMyCar() != null && Cars.getInstance().getMyCar().carId.equals(aCar.carId)) {
				overlayOptions = new MarkerOptions().position(latLng).icon(mBmpCarbusy).zIndex(7);

			} else {
				if (aCar.carStatus.equals("0")) {
					overlayOptions = new MarkerOptions().position(latLng).icon(mBmpCarfree).zIndex(6);
				} else {
					overlayOptions = new MarkerOptions().position(latLng).icon(mBmpCarunavailable).zIndex(5);
				}
			}
			Marker mMarker = (Marker) mBaiduMap.addOverlay(overlayOptions);
			mMarker.setTitle(aCar.carId);
			OverlayItemFindCarList.put(aCar.carId, mMarker);

			System.out.println("add" + mMarker.getTitle());
		}
	}

	// Removes every car marker except the one titled with the user's own car id. getMyCar() must
	// be non-null here, since its id is read for every entry.
	public void removeAllMarker() {
		Iterator<String> it = OverlayItemFindCarList.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Marker mMarker = OverlayItemFindCarList.get(key);
			if (!TextUtils.equals(mMarker.getTitle(), Cars.getInstance().getMyCar().carId)) {
				mMarker.remove();
				it.remove();
			}
		}
	}

	// When the guide flag is set, it appends username and carid query parameters to the guide
	// address, hands the result to App, and opens the guide screen. The user must have a car.
	public void showGuid() {
		if (User.getInstance().getmShowguide()) {
			String guideUrl = User.getInstance().getGuide() + "?username=" + User.getInstance().getUserName()
					+ "&carid=" + Cars.getInstance().getMyCar().carId;
			App.getInstance().setURL(guideUrl);
			doActivity(R.layout.leftshowdrivingguide);
		}
	}

	// Keeps the user's car marker on the map but moves it to the latest position and swaps in the
	// hidden icon. Errors are only logged.
	public void removeMyCar() {
		try {
			if (Cars.getInstance().getMyCar() != null) {
				Marker mMarker = OverlayItemFindCarList.get(Cars.getInstance().getMyCar().carId);
				if (mMarker != null) {
					LatLng latLng = new LatLng(Cars.getInstance().getMyCar().carLatitude / 1E6,
							Cars.getInstance().getMyCar().carLongtitude / 1E6);
					mMarker.setPosition(latLng);
					mMarker.setIcon(mBmpCarhide);
				}
			}

		} catch (Exception e) {
			FileWriterUtil.appendError(e);
		}
	}

	// Adds the user's car marker, or moves the existing one, and restores the busy icon at zIndex
	// 7 so it draws above other cars.
	public void addMyCar() {
		if (Cars.getInstance().getMyCar() != null) {
			try {
				Marker mMarker = OverlayItemFindCarList.get(Cars.getInstance().getMyCar().carId);
				if (mMarker == null) {
					addMarker(Cars.getInstance().getMyCar());
				} else {
					LatLng latLng = new LatLng(Cars.getInstance().getMyCar().carLatitude / 1E6,
							Cars.getInstance().getMyCar().carLongtitude / 1E6);
					mMarker.setPosition(latLng);
					mMarker.setIcon(mBmpCarbusy);
					mMarker.setZIndex(7);
				}
			} catch (Exception e) {
				FileWriterUtil.appendError(e);
			}
		}
	}

	public void doRefreshArroundCar() {
		setArroundCar(true);
	}

	// For SHOW_CAR, focus is set before the window is drawn. SHOW_ME ignores carInfo and uses the
	// user's own car. HIDE clears focus even when no car window was open.
	public void setPopStatus(CarPopStatus carPopStatus, Cars.CarInfo carInfo) {
		switch (carPopStatus) {
		case HIDE:
			if (infoWindowStatus.equals("SHOWCAR")) {
				mBaiduMap.hideInfoWindow();
				infoWindowStatus = "HIDE";
			}
			Cars.getInstance().setFocus(null);
			break;
		case SHOW_ME:
			showMyCarPopupOverlay(Cars.getInstance().getMyCar());
			Cars.getInstance().setFocus(Cars.getInstance().getMyCar());
			break;
		case SHOW_CAR:
			Cars.getInstance().setFocus(carInfo);
			showCarPopupOverlay(carInfo);
			break;
		default:
			break;
		}
	}

	// Shows a three-line window for a car (plate, remaining range, distance) above its icon, and
	// marks the window slot as SHOWCAR. A car with a 0 coordinate shows nothing.
	public void showMyCarPopupOverlay(Cars.CarInfo carInfo) {
		try {
			if (carInfo.carLatitude != 0 && carInfo.carLongtitude != 0) {
				try {
					Cars.getInstance().setFocus(carInfo);
					mTvCar.setMaxLines(4);
					DecimalFormat df = new DecimalFormat("#.#");
					// The distance is divided by 1000 and printed by "#.#" with at most one
					// decimal place, so a whole result prints without a decimal point.
					double d = carInfo.carDistance / 1000;
					String st = df.format(d);
					mTvCar.setText("[车牌号]" + carInfo.carNumber + "\n[续航里程]" + carInfo.carLeftMile + "公里\n[直线距离]" + st
							+ "公里");
					LatLng ll = new LatLng(carInfo.carLatitude / 1E6, carInfo.carLongtitude / 1E6);
					InfoWindow carInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(mTvCar), ll, -mCarGap,
							null);
					infoWindowStatus = "SHOWCAR";
					mBaiduMap.showInfoWindow(carInfoWindow);
				} catch (Exception e) {
					FileWriterUtil.appendError(e);
				}
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
		}
	}

	// Builds the car window from only the non-empty fields and counts them in numLine, which sets
	// the text view's line limit. If every field is empty (numLine 0), no window is shown and
	// infoWindowStatus keeps its old value.
	public void showCarPopupOverlay(Cars.CarInfo carInfo) {
		try {
			if (carInfo.carLatitude != 0 && carInfo.carLongtitude != 0) {
				int numLine = 0;
				StringBuffer text = new StringBuffer();
				if (!carInfo.carNumber.equals("")) {
					numLine++;


					text.append("[车牌号]" + carInfo.carNumber + "\n");
				}
				if (!carInfo.carLeftMile.equals("")) {
					numLine++;
					text.append("[续航里程]" + (carInfo.carLeftMile + "公里\n"));
				}
				if (carInfo.carDistance > 0) {
					numLine++;
					DecimalFormat df = new DecimalFormat("#.#");
					double d = carInfo.carDistance / 1000;
					String st = df.format(d);
					text.append("[直线距离]" + (st + "公里\n"));

				}
				if (!carInfo.carFee.equals("")) {
					numLine++;
					text.append("[收费标准]" + (carInfo.carFee + "\n"));
				}
				if (!carInfo.carMaxspeed.equals("")) {
					numLine++;
					text.append("[最大速度]" + (carInfo.carMaxspeed + "公里/小时\n"));
				}
				if (!carInfo.carCapacity.equals("")) {
					numLine++;
					text.append("[核载人数]" + (carInfo.carCapacity + "人\n"));
				}

				mTvCar.setMaxLines(numLine);
				mTvCar.setText(text.toString());

				// Wrap-content layout params are reset before the view is turned into a bitmap, so
				// the snapshot takes the size of the new text rather than the previous one.
				mTvCar.setLayoutParams(new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				LatLng ll = new LatLng(carInfo.carLatitude / 1E6, carInfo.carLongtitude / 1E6);
				try {
					InfoWindow carInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(mTvCar), ll, -mCarGap,
							null);
					if (numLine != 0) {
						infoWindowStatus = "SHOWCAR";
						mBaiduMap.showInfoWindow(carInfoWindow);
					}
				} catch (Exception e) {
					FileWriterUtil.appendError(e);
				}



			}


		} catch (Exception e) {
			FileWriterUtil.appendError(e);
		}
	}

	public void doRefreshAddrBar() {
		if (getInstance() != null) {
			refreshLocateAddress();
		}
	}

	// Draws the fence as the rectangle spanned by two latitudes and two longitudes: corners
	// (lat0,lon0), (lat0,lon1), (lat1,lon1), (lat1,lon0) in that order. It uses a 3-pixel stroke
	// and a fill whose alpha is 0. Each fence array must hold at least two values.
	public void doRefreshGpsFence() {
		if (GPSOverlay != null) {
			GPSOverlay.remove();
		}
		LatLng p1 = new LatLng(Cars.getInstance().getGpsFenceLat()[0] / 1E6, Cars.getInstance()
				.getGpsFenceLong()[0] / 1E6);
		LatLng p2 = new LatLng(Cars.getInstance().getGpsFenceLat()[0] / 1E6, Cars.getInstance()
				.getGpsFenceLong()[1] / 1E6);
		LatLng p3 = new LatLng(Cars.getInstance().getGpsFenceLat()[1] / 1E6, Cars.getInstance()
				.getGpsFenceLong()[1] / 1E6);
		LatLng p4 = new LatLng(Cars.getInstance().getGpsFenceLat()[1] / 1E6, Cars.getInstance()
				.getGpsFenceLong()[0] / 1E6);
		List<LatLng> points = new ArrayList<LatLng>();
		points.add(p1);
		points.add(p2);
		points.add(p3);
		points.add(p4);

		OverlayOptions ooPolygon = new PolygonOptions().points(points).stroke(new Stroke(3, 0x5FCC3300)).fillColor(0x00);
		GPSOverlay = mBaiduMap.addOverlay(ooPolygon);
	}

	// Redraws all parks from Cars.getParkList(): old markers and circles are removed first, then a
	// filled circle of parkRadius and a "park"-titled marker are added for each park. A null list
	// leaves the current overlays untouched.
	public void doRefreshParks() {

		ArrayList<Cars.Park> arry = Cars.getInstance().getParkList();
		if (arry == null) {
			return;
		}

		Iterator<String> it = OverlayItemParkList.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Marker mMarker = OverlayItemParkList.get(key);
			mMarker.remove();

			it.remove();
		}
		Iterator<String> radiusIterator = OverlayItemParkRadius.keySet().iterator();
		while (radiusIterator.hasNext()) {
			String key = radiusIterator.next();
			Overlay mOverlay = OverlayItemParkRadius.get(key);
			mOverlay.remove();

			radiusIterator.remove();
		}

		for (int i = 0; i < arry.size(); i++) {
			LatLng point = arry.get(i).parkPoint;

			// Parks with a 0 coordinate are skipped but still use up their index, so map keys can
			// have gaps (for example "park0" and "park2" with no "park1").
			if (point.latitude == 0 || point.longitude == 0) {
				continue;
			}

			int radius = arry.get(i).parkRadius;


			LatLng llCircle = new LatLng(point.latitude, point.longitude);
			OverlayOptions ooCircle = new CircleOptions().fillColor(0x8015CFF8).center(llCircle).stroke(new Stroke(1, 0x00))
					.radius(radius);
			Overlay ParkOverlay = mBaiduMap.addOverlay(ooCircle);
			String parkRadius = "parkRadius" + i;
			OverlayItemParkRadius.put(parkRadius, ParkOverlay);

			LatLng latLng = new LatLng(point.latitude, point.longitude);
			OverlayOptions overlayOptions = new MarkerOptions().position(latLng).icon(mBmpPark).zIndex(5);

			Marker mMarker = (Marker) mBaiduMap.addOverlay(overlayOptions);
			mMarker.setTitle("park");
			String park = "park" + i;
			OverlayItemParkList.put(park, mMarker);
		}

	}

	int searchGap;

	// A type of 1 shows the search location, creating or moving the search pin and labelling it
	// with the search address. Any other type shows the user's own address at the stored position.
	// Neither path runs while a car is being driven, and both clear the focus car so no car window
	// remains in focus.
	public void showMyPopupOverlay(int type) {
		try {
			mTvMe.setLayoutParams(new ActionBar.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
			if (Cars.getInstance().getMyCarStatus() != Cars.CAR_STATUS.ON_DRIVE) {
				if (type == 1) {
					Cars.getInstance().setFocus(null);
					LatLng ll = new LatLng(User.getInstance().getSearchLat() / 1E6, User
							.getInstance().getSearchLong() / 1E6);
					if (User.getInstance().getSearchLat() != 0 && User.getInstance().getSearchLong() != 0) {
						if (SearchMarker != null) {
							SearchMarker.setPosition(ll);
						} else {
							BitmapDescriptor bd = BitmapDescriptorFactory
									.fromResource(R.drawable.ic_room_grey600_48dp);
							OverlayOptions overlayOptions = new MarkerOptions().position(ll).icon(bd).zIndex(5);
							SearchMarker = (Marker) mBaiduMap.addOverlay(overlayOptions);
						}
						try {
							if (User.getInstance().getSearchAddr() != null
									&& User.getInstance().getSearchAddr().length() > 0) {
								mTvMe.setText("[搜索位置]" + User.getInstance().getSearchAddr());
								InfoWindow MyInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(mTvMe), ll,
										-searchGap, null);

								infoWindowStatus = "SHOWLOCATION";
								mBaiduMap.showInfoWindow(MyInfoWindow);
							}

						} catch (Exception e) {
							System.out.println(e);
						}

					}
				} else {
					if (User.getInstance().getAddress() == null || User.getInstance().getAddress().equals("")) {
						return;
					}
					if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_DRIVE) {
						return;
					}
					Cars.getInstance().setFocus(null);
					if (User.getInstance().getLatitude() != 0 && User.getInstance().getLontitude() != 0) {
						try {
							LatLng ll = new LatLng(User.getInstance().getLatitude() / 1E6, User
									.getInstance().getLontitude() / 1E6);
							mTvMe.setText("[我的位置]" + User.getInstance().getAddress());

							InfoWindow MyInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(mTvMe), ll,
									-mMyPopGap, null);
							infoWindowStatus = "SHOWLOCATION";
							mBaiduMap.showInfoWindow(MyInfoWindow);
						} catch (Exception e) {
							FileWriterUtil.appendError(e);
						}

					}
				}
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
		}
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		App.getInstance().setMainWorkBackGround(false);
		mBaiduMap.setMyLocationEnabled(true);
		super.onResume();
		try {
			refreshAllStatus();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "Exception " + e.getMessage());
		} catch (Throwable e) {
			LogUtil.i(this, "Exception " + e.getMessage());
			e.printStackTrace();
		}

	}

	// Creates one timer handler per background command, all sharing HTTP_SEND_TIME_MAX_FREQ and
	// this activity. The second argument differs per command, from 10 * 1000 for DO_SHOW_NOTIFY up
	// to 1800000 for DO_GET_MY_CAR. The list is built once here and reused by restartTimerTask and
	// stopTimerTask.
	private void initTimeHandlers() {
		TimerHandlerBase timerHandlerMyCar = TimerFactory
				.getTimerHandlerNormal(Constant.OrderCommand.DO_GET_MY_CAR, 1800000,
						Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerUserInfo = TimerFactory.getTimerHandlerNormal(
				Constant.OrderCommand.DO_GET_USER_INFO, 2 * 60000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerGpsFence = TimerFactory.getTimerHandlerNormal(
				Constant.OrderCommand.DO_GET_GPS_FENCE, 5 * 60000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerNotifyGet = TimerFactory.getTimerHandlerNormal(
				Constant.OrderCommand.DO_GET_NOTIFY, 5 * 60000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerNotifyShow = TimerFactory.getTimerHandlerNormal(
				Constant.OrderCommand.DO_SHOW_NOTIFY, 10 * 1000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerALLCar = TimerFactory.getTimerHandlerNormal(Constant.OrderCommand.DO_GET_ALL_CAR,
				240000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerUserExtraInfo = TimerFactory.getTimerHandlerNormal(
				Constant.OrderCommand.DO_GET_USER_EXTRA, 2 * 60000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		TimerHandlerBase timerHandlerGetMenus = TimerFactory.getTimerHandlerNormal(
				Constant.OrderCommand.DO_GET_GETMENUS, 240000, Constant.HTTP_SEND_TIME_MAX_FREQ, this);
		mTimerHandlers = new ArrayList<TimerHandlerBase>(Arrays.asList(timerHandlerMyCar, timerHandlerUserInfo,
				timerHandlerGpsFence, timerHandlerNotifyGet, timerHandlerNotifyShow, timerHandlerALLCar,
				timerHandlerUserExtraInfo, timerHandlerGetMenus));
	}

	// Runs the full refresh chain in a fixed order: start location, update the address bar, make
	// sure a notice exists, switch the page by login status, then restart the timers. It is called
	// on resume, on reconnect and on broadcast tag 9.
	private void refreshAllStatus() {
		try {
			firstStartLocation();
			refreshLocateAddress();
			refreshSearchAddress();
			refreshNotifyMsgBar();
			refreshRegStatus();
			restartTimerTask();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "Exception " + e.getMessage());
		} catch (Throwable e) {
			LogUtil.i(this, "Exception " + e.getMessage());
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {

		// Pausing stops the map, marks the app as in the background, and stops both the location
		// layer and the location service. onResume turns them back on.
		mMapView.onPause();
		App.getInstance().setMainWorkBackGround(true);
		mBaiduMap.setMyLocationEnabled(false);
		BaiduMapLoc.getInstance().stopMapLoc();
		super.onPause();
	}

	// Starts every timer only when App reports normal status, and stops them all otherwise.
	// RentCommand is obtained with this activity before any timer runs.
	void restartTimerTask() {
		RentCommand.getInstance(this);
		if (App.getInstance().getNormalStatus()) {
			for (TimerHandlerBase timerHandler : mTimerHandlers) {
				timerHandler.start();

			}
		} else {
			stopTimerTask();
		}

	}

	public void stopTimerTask() {
		for (TimerHandlerBase timerHandler : mTimerHandlers) {
			timerHandler.stop();

		}

	}

	// Listens for the "cn.galvomex.broadcast" action. Tag 5 shows the intent's "msg" text in the
	// notice bar, tag 9 reruns refreshAllStatus, and any other tag (including a missing one, read
	// as 0) is ignored. The receiver is unregistered in onDestroy.
	void regBroadCastReceiver() {
		IntentFilter intentFilter = new IntentFilter("cn.galvomex.broadcast");
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					if (intent.getAction().equals("cn.galvomex.broadcast")) {
						switch (intent.getIntExtra("tag", 0)) {
						case 5:
							setNotifyMsgBar(intent.getStringExtra("msg"));
							break;

						case 9:
							refreshAllStatus();
							break;

						}

					}
				} catch (Exception e) {
					FileWriterUtil.appendError(e);
				}

			}
		};
		this.registerReceiver(mReceiver, intentFilter);
	}

	// With false, or when there is no drive data, the live-trip button and panel are hidden once
	// and the location layer is re-evaluated. Otherwise the trip fields are filled in. For
	// example, a carCurMile of "1500" is parsed, divided by 1000 and shown through "#.##" as
	// "1.5".
	public void refreshCarDriveTab(Boolean needRefresh) {
		if (!needRefresh || Cars.getInstance().getDrive() == null) {
			if (mBtnLiveDetail.getVisibility() != View.GONE) {
				mBtnLiveDetail.setBackgroundResource(R.drawable.plus_circle);
				mBtnLiveDetail.setVisibility(View.GONE);
				mLayoutCarLiveinfo.setVisibility(View.GONE);
				doIsShowLocation();
			}
		} else {
			DecimalFormat df = new DecimalFormat("#.##");

			double d = (double) Integer.parseInt(Cars.getInstance().getDrive().carCurMile) / 1000;
			String st = df.format(d);
			mTvDriveCurMile.setText(st + "公里");
			mTvDriveTime.setText(DateUtil.getTime(Cars.getInstance().getDrive().carDriveTime));
			// An empty speed is written back to the drive data as "0" so the label never shows
			// only the unit.
			if (Cars.getInstance().getDrive().carSpeed.equals("")) {
				Cars.getInstance().getDrive().carSpeed = "0";
			}
			mTvDriveSpeed.setText(Cars.getInstance().getDrive().carSpeed + "公里/小时");
			mTvDriveLeftMile.setText(Cars.getInstance().getDrive().carLeftMile + "公里");
			mTvDriveCost.setText(Cars.getInstance().getDrive().carCost + "元");
			mTvDriveLeftMoney.setText(User.getInstance().getLeftMoney() + "元");
			if (mBtnLiveDetail.getVisibility() != View.VISIBLE) {
				mBtnLiveDetail.setVisibility(View.VISIBLE);

			}
			doIsShowLocation();

		}

	}

	public void setNotifyMsgBar(String msg) {
		mTvBarMsg.setText(msg);
	}

	// Location updates start on every refresh, but the automatic self-locate happens only on the
	// first open while the network is up. The first-open flag is then cleared so later resumes do
	// not move the camera.
	private void firstStartLocation() {
		BaiduMapLoc.getInstance().startMapLoc(getApplication());
		if (App.getInstance().getFirstOpen() && App.getInstance().getNetWorkStatus()) {
			doLocateMe();
			App.getInstance().setFirstOpen(false);
		}
	}

	// The address bar shows the user's own address while showMyAddr is true, and the last searched
	// address otherwise. Long press and setStart set it to false, and doLocateMe sets it back to
	// true.
	public void refreshLocateAddress() {
		if (User.getInstance().getShowMyAddr()) {
			mEtAdrr.setText(User.getInstance().getAddress());
		} else {
			mEtAdrr.setText(User.getInstance().getSearchAddr());
		}

	}

	private void refreshSearchAddress() {
		if (User.getInstance().getShowMyAddr()) {
			mEtAdrr.setText(User.getInstance().getAddress());
		} else {
			mEtAdrr.setText(User.getInstance().getSearchAddr());
		}

	}

	// Makes sure the notice list is never empty by adding one default notice (duration 10, with
	// the current time as its creation time) when none exist.
	public void refreshNotifyMsgBar() {
		if (Notify.getInstance().getNotifyInfos().size() == 0) {
			Notify.NotifyInfo notifyInfo = Notify.getInstance().new NotifyInfo();
			notifyInfo.setContent("欢迎使用,快去租车吧");
			notifyInfo.setCreateTime(Long.toString(DateUtil.getTimeMillis()));
			notifyInfo.setDuration(10);
			notifyInfo.setType("通知");
			Notify.getInstance().getNotifyInfos().add(notifyInfo);
		}
	}

	// The page follows User.getStatus(): true shows the logged-in controls, false shows the
	// register button.
	public void refreshRegStatus() {
		if (User.getInstance().getStatus()) {
			normalPage();
		} else {
			needRegPage();
		}
	}

	// The toast reports success only when a scanned car exists and is also in the current car
	// list. showAppointCar enforces this list check.
	public void refreshQRScanResult() {
		if (Cars.getInstance().getScanCar() != null && doLocateFocusCar(Cars.getInstance().getScanCar())) {
			makeToast("扫描成功");
		} else {
			makeToast("该车不可用");
		}

	}

	// Focuses the car, adds its marker if needed, animates to it, and returns whether its window
	// could be shown. A car missing from the car list still gets focus and a marker, but returns
	// false.
	public Boolean doLocateFocusCar(Cars.CarInfo carInfo) {

		Cars.getInstance().setFocus(carInfo);
		Marker mMarker = OverlayItemFindCarList.get(carInfo.carId);
		if (mMarker == null) {
			addMarker(carInfo);
		}

		doAnimateCarLoc(carInfo);
		if (doRefreshFocusCar(carInfo)) {
			return true;
		} else {
			return false;
		}

	}

	public Boolean doRefreshFocusCar(Cars.CarInfo carInfo) {
		if (carInfo == null) {
			return false;
		}

		if (showAppointCar(carInfo)) {
			return true;
		} else {
			return false;
		}

	}

	// Looks the car up by id in the current list. On a match it hides the start button, pops the
	// window, sets the order and drive buttons from that list entry's status, and moves the panel
	// to the find page.
	public Boolean showAppointCar(Cars.CarInfo carInfo) {
		if (carInfo != null) {
			mBtnStart.setVisibility(View.GONE);
			mImageNav.setVisibility(View.GONE);
			mBtnStart.setClickable(false);
			ArrayList<Cars.CarInfo> carInfos = Cars.getInstance().getCarList();
			for (int i = 0; i < carInfos.size(); ++i) {
				if (carInfos.get(i).carId.equals(carInfo.carId)) {
					setPopStatus(CarPopStatus.SHOW_CAR, carInfo);
					if (carInfos.get(i).carStatus.equals("0")) {
						setDriveButton(true);
					} else {
						setDriveButton(false);
					}

					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FIND);
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	private void refreshSoftwareVersion() {
		UserCommand.getInstance().doGetSoftwareVersion(this);
	}

	// Logged-in layout: hides the register button, shows the setting and QR buttons, puts the
	// nickname on the drawer button, and enables the side drawer.
	private void normalPage() {
		mBtnregister.setVisibility(View.GONE);
		mBtnSetting.setVisibility(View.VISIBLE);
		mBtnQRScan.setVisibility(View.VISIBLE);
		mBtnSetNickName.setText(User.getInstance().getNickName());
		if (mSideDrawer.isEnabled() == false) {
			mSideDrawer.setEnabled(true);
		}
	}

	// Logged-out layout: also forces the free panel, and closes both drawer sides before disabling
	// the drawer so none is left open.
	private void needRegPage() {
		mBtnregister.setVisibility(View.VISIBLE);
		mBtnSetting.setVisibility(View.GONE);
		mBtnQRScan.setVisibility(View.GONE);
		RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
		if (mSideDrawer.isEnabled() == true) {
			mSideDrawer.closeLeftSide();
			mSideDrawer.closeRightSide();
			mSideDrawer.setEnabled(false);
		}

	}

	// Clears local account data, car state and search history, then stops every background timer.
	public void resetMyAccount() {
		User.getInstance().deleteUser(this, User.getInstance().getUserName());
		Cars.getInstance().setFree();
		SearchHistroy.getInstance().deleteAddr(this);
		MainActivity.getInstance().stopTimerTask();
	}

	protected void initboard() {
		RightSelfShareActivity.getInstance(this).showShareBoard();
	}

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();

		mSideDrawer = new SimpleSideDrawer(this);
		mSideDrawer.setLeftBehindContentView(R.layout.leftsetting);
		mSettingView = mSideDrawer.getLeftBehindView();
		mSelfView = mSideDrawer.getRightBehindView();

		mBtnSetNickName = (Button) mSettingView.findViewById(R.id.btnnick);
		mBtnWallet = (Button) mSettingView.findViewById(R.id.btnWallet);
		mBtnCarRecord = (Button) mSettingView.findViewById(R.id.btnCarRecord);
		mBtnHelpPhone = (Button) mSettingView.findViewById(R.id.btnHelpPhone);
		mBtnDrive = (Button) mSettingView.findViewById(R.id.btndrive);
		mBtnSoftWare = (Button) mSettingView.findViewById(R.id.btnsoftware);
		mBtnShare = (Button) mSettingView.findViewById(R.id.btnshare);

		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					switch (v.getId()) {
					case R.id.btnMyCar:
					// Map and rental actions are guarded by the App-wide clicked flag so one tap
					// cannot start two requests. Within this class, only doLocateMyCar and the
					// driving branch of doLocateMe set it back to false.
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						doLocateMyCar();
						}
						break;
					case R.id.btnMyCarByDrive:
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						doLocateMyCar();
						}
						break;
					case R.id.btnDrive:
						LogUtil.i(this, "OnClickListener " + App.getInstance().getclicked());
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						doLocateMyCar();

						// clickDelay greys out the pressed button for 300 ms on top of the clicked
						// flag, so a quick second tap on the same button is dropped even after the
						// flag resets.
						clickDelay(mBtnCarDrive);
						RentCommand.getInstance(MainActivity.this).doDriveCar();
						}
						break;
					case R.id.btnDriveDirect:
						if (!App.getInstance().getclicked()) {
							App.getInstance().setclicked(true);
							clickDelay(mBtnCarDriveDirect);
							RentCommand.getInstance(MainActivity.this).doDriveCar();
						}
						break;
					case R.id.btnOrder:
						if (!App.getInstance().getclicked()) {
							App.getInstance().setclicked(true);
							clickDelay(mBtnCarOrder);
							RentCommand.getInstance(MainActivity.this).doOrderCar();
						}
						break;
					case R.id.btnCancelCar:
						if (!App.getInstance().getclicked()) {
							App.getInstance().setclicked(true);
							clickDelay(mBtnCarCancel);
							RentCommand.getInstance(MainActivity.this).doOrderCarCancel();
						}
						break;
					case R.id.btnDropOff:
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						clickDelay(mBtnCarReturn);
						RentCommand.getInstance(MainActivity.this).doReturnCar();
						}
						break;
						case R.id.btnLockCar:
							try {
								if (!App.getInstance().getclicked()) {
									App.getInstance().setclicked(true);
									clickDelay(mBtnCarLock);
									// status "34" means the car is locked, so the button unlocks it
									if (Cars.getInstance().getMyCar() != null && Cars.getInstance().getMyCar().carStatus != null) {
										if (Cars.getInstance().getMyCar().carStatus.equals("34")) {
											RentCommand.getInstance(MainActivity.this).doUnlockCar();
										} else {
											RentCommand.getInstance(MainActivity.this).doLockCar();
										}

									} else {
										RentCommand.getInstance(MainActivity.this).doLockCar();
									}
								}

							} catch (Exception e) {
								FileWriterUtil.appendError(e);
								LogUtil.i(this, "doGetMapSpan " + e);
							}

						break;
					case R.id.btnLocation:
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						doLocateMe();
						}
						break;
					case R.id.btnFindCar:
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						doFindCar();
						}
						break;
					case R.id.btnFindNextCar:
					if (!App.getInstance().getclicked()) {
						App.getInstance().setclicked(true);
						doFindNextCar();
						}
						break;
					case R.id.btnLogin:
						doActivity(R.layout.registerfirst);
						break;
					case R.id.btnsetting:
						// The drawer menu is rebuilt before it opens, so it shows the latest menu
						// list from User.
						updateMenu();
						mSideDrawer.toggleLeftDrawer();

						break;
					case R.id.btnQRScan:
						LeftSettingQRScanActivity.fromMainActovity = true;
						doActivity(R.layout.leftsettingqrscan);
						break;
					case R.id.btnLiveDetail:
						doRefreshGetCarDriveInfo(false);
						break;
					case R.id.btnStart:
						setStart();
						break;
					case R.id.btnshare:
						initboard();
						break;
					case R.id.btnWallet:
						UserCommand.getInstance().doGetUserInfo(MainActivity.this);
						UserCommand.getInstance().doGetUserExtraInfo(MainActivity.this);
						// Starts refreshes of user info, extra info and ticket data before opening
						// the wallet screen, so the screen can show fresh values.
						UserCommand.getInstance().doGetTicket(MainActivity.this, "-1", "100", "0");
						doActivity(R.layout.leftsettingalipay);
						break;
					case R.id.btnnick:
						UserCommand.getInstance().doGetUserInfo(MainActivity.this);
						UserCommand.getInstance().doGetUserExtraInfo(MainActivity.this);
						doActivity(R.layout.leftsettingaccount);
						break;
					case R.id.btnCarRecord:
						App.isFromMain = true;
						doActivity(R.layout.leftusermessage);
						break;
					case R.id.btnHelpPhone:
						// A null or blank help number shows a toast instead of a dialog. After
						// confirmation, ACTION_CALL dials straight away, which Android allows only
						// with the CALL_PHONE permission.
						if (App.HelpPhone == null || App.HelpPhone.trim().length() == 0) {
							makeToast("暂时没有电话号码");
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
							builder.setIcon(android.R.drawable.ic_dialog_alert);
							builder.setTitle("一键救援电话");
							builder.setMessage("拨打" + App.HelpEntityName + "一键救援电话：" + App.HelpPhone.trim());
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
											+ App.HelpPhone.trim()));
									startActivity(phoneIntent);
								}
							});
							builder.setNegativeButton("取消", null);
							builder.show();

						}

						break;
					case R.id.btndrive:
						doActivity(R.layout.leftsettingdrive);
						break;
					case R.id.btnsoftware:
						doActivity(R.layout.leftsettingsoftware);
						break;
					}
				} catch (Exception e) {
					FileWriterUtil.appendError(e);
					LogUtil.i(this, "onclick " + e);
				}
			}
		};

		mBtnregister.setOnClickListener(onClickListener);
		mBtnSetting.setOnClickListener(onClickListener);
		mBtnQRScan.setOnClickListener(onClickListener);
		mEtAdrr.setOnClickListener(onClickListener);
		mBtnSetNickName.setOnClickListener(onClickListener);
		mBtnWallet.setOnClickListener(onClickListener);
		mBtnCarRecord.setOnClickListener(onClickListener);
		mBtnHelpPhone.setOnClickListener(onClickListener);
		mBtnDrive.setOnClickListener(onClickListener);
		mBtnSoftWare.setOnClickListener(onClickListener);

		mBtnLoc.setOnClickListener(onClickListener);
		mBtnLiveDetail.setOnClickListener(onClickListener);
		mBtnShare.setOnClickListener(onClickListener);

		mBtnStart.setOnClickListener(onClickListener);

		mBtnCarFind.setOnClickListener(onClickListener);
		mBtnCarFindNext.setOnClickListener(onClickListener);

		mBtnCarOrder.setOnClickListener(onClickListener);
		mBtnCarDrive.setOnClickListener(onClickListener);
		mBtnCarDriveDirect.setOnClickListener(onClickListener);

		mBtnCarLoc.setOnClickListener(onClickListener);
		mBtnCarLocByDrive.setOnClickListener(onClickListener);
		mBtnCarReturn.setOnClickListener(onClickListener);
		mBtnCarCancel.setOnClickListener(onClickListener);
		mBtnCarLock.setOnClickListener(onClickListener);

	}

	// Picks the place under the centre of the visible map as the search location. It takes the
	// span (or the fixed box before the first self-locate), averages its corners, reverse-geocodes
	// the midpoint and also requests the GPS fence. For the fixed box, the midpoint is
	// (30.292350+30.250594)/2 = 30.271472 and (120.110956+120.144921)/2 = 120.1279385.
	private void setStart() {
		if (mMapView != null) {
			try {
				final int height = mMapView.getHeight();
				final int width = mMapView.getWidth();
				LatLng pointLeft;
				LatLng pointRight;

				if(!isLocation){
					pointLeft   = new LatLng(30.292350, 120.110956);
					pointRight   = new LatLng(30.250594,120.144921);

				}else{
					pointLeft = mMapView.getMap().getProjection().fromScreenLocation(new Point(0, 0));
					pointRight = mMapView.getMap().getProjection().fromScreenLocation(new Point(width, height));
				}
				// reverse-geocode the center of the visible map
				final		LatLng centerPoint = new LatLng((pointLeft.latitude+ pointRight.latitude)*0.5, (pointLeft.longitude+ pointRight.longitude)*0.5);

				GeoCoder geoCoder = GeoCoder.newInstance();
				OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {

					@Override
					public void onGetGeoCodeResult(GeoCodeResult result) {
					}

					@Override
					public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
						if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR
								&& result.getLocation() != null) {
							User.getInstance().setShowMyAddr(false);
							User.getInstance().setSearchLat((int) (result.getLocation().latitude * 1E6));
							User.getInstance().setSearchLong((int) (result.getLocation().longitude * 1E6));
							User.getInstance().setSearchAddr(result.getAddress());
							User.getInstance().setSearchCity(result.getAddressDetail().city);

							MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(result.getLocation());
							mBaiduMap.animateMapStatus(u);
							refreshSearchAddress();
							showMyPopupOverlay(1);

						} else {
							Toast.makeText(MainActivity.this, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
						}

					}
				};
				geoCoder.setOnGetGeoCodeResultListener(listener);

				ReverseGeoCodeOption opt = new ReverseGeoCodeOption().location(centerPoint);
				geoCoder.reverseGeoCode(opt);
				RentCommand.getInstance(this).doGetGpsFence();
			} catch (Exception e) {
				FileWriterUtil.appendError(e);
				LogUtil.i(this, "doGetMapSpan " + e);
			}
		}
	}

	// Each ChangeStatus value's ordinal is the index of its page in the bottom ViewFlipper, so the
	// enum order must match the child order. Returns true only when the page actually changed.
	public Boolean changeBottomStatus(Constant.ChangeStatus status) {
		if (mVf.getDisplayedChild() != status.ordinal()) {
			mVf.setDisplayedChild(status.ordinal());

			return true;
		} else {
			return false;
		}
	}

	// While driving, it recentres on the car instead of asking for a new fix and clears the
	// clicked flag. Otherwise it requests a location marked as a first location and shows the free
	// panel if no car is held. In both cases the address bar goes back to the user's own address.
	private void doLocateMe() {
		if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_DRIVE) {
			makeToast("正在定位......");
			doAnimateCarLoc(Cars.getInstance().getMyCar());
			App.getInstance().setclicked(false);
		} else {
		App.getInstance().setisFristLocation(true);
		BaiduMapLoc.getInstance().requestLocation();

		if (Cars.getInstance().isFree()) {
			RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
		}
		}
		User.getInstance().setShowMyAddr(true);
		refreshLocateAddress();

	}

	// Focuses and centres on the user's car, re-syncs its marker and window, and clears the
	// clicked flag. The user must have a car, since its id is read right away.
	private void doLocateMyCar() {
		LogUtil.i(this, "doLocateMyCar " + Cars.getInstance().getMyCar().carId);
		Cars.getInstance().setFocus(Cars.getInstance().getMyCar());
		doAnimateCarLoc(Cars.getInstance().getMyCar());
		doRefreshMyCar();
		App.getInstance().setclicked(false);
	}


	// Closes a car window if nothing is in focus, then updates or adds the user's car marker with
	// the busy icon. It re-pops the window only when the focus car is the user's own car and the
	// car is being driven or is on order.
	public void doRefreshMyCar() {

		Cars.CarInfo myCar = Cars.getInstance().getMyCar();
		Cars.CarInfo fcCar = Cars.getInstance().getFocus();


		if (fcCar == null) {
			if (infoWindowStatus.equals("SHOWCAR")) {
				mBaiduMap.hideInfoWindow();
				infoWindowStatus = "HIDE";
			}
		}

		if (myCar != null) {
			Marker mMarker = OverlayItemFindCarList.get(myCar.carId);
			if (mMarker != null) {
				mMarker.setIcon(mBmpCarbusy);
				mMarker.setZIndex(7);
				mMarker.setPosition(new LatLng(myCar.carLatitude / 1E6, myCar.carLongtitude / 1E6));
				mMarker.setTitle(myCar.carId);
			} else {
				System.out.println("add mycar");
				addMarker(myCar);

			}
			if (fcCar != null) {
				if (fcCar.carId.equals(myCar.carId)) {
					if (Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_DRIVE){
					    setPopStatus(CarPopStatus.SHOW_CAR, myCar);
					    }
					else if(Cars.getInstance().getMyCarStatus() == Cars.CAR_STATUS.ON_ORDER){
         				setPopStatus(CarPopStatus.SHOW_CAR, myCar);
         				}
				}
			}

		}
	}

	// Toggles the live-trip panel with a 300 ms scale and fade around the pixel point (10,10) and
	// swaps the plus/minus icon. With keepOpen true, the panel can only open, never close.
	private void doRefreshGetCarDriveInfo(boolean keepOpen) {
		if (mLayoutCarLiveinfo.getVisibility() == View.GONE) {

			AnimationSet animSet = new AnimationSet(true);
			ScaleAnimation sa = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, 10f, 10f);
			sa.setDuration(300);
			AlphaAnimation aa = new AlphaAnimation(0.2f, 1.0f);
			aa.setDuration(300);
			animSet.addAnimation(sa);
			animSet.addAnimation(aa);
			mLayoutCarLiveinfo.startAnimation(animSet);
			mLayoutCarLiveinfo.setVisibility(View.VISIBLE);
			mBtnLiveDetail.setBackgroundResource(R.drawable.minus_circle);
		} else if (!keepOpen) {
			AnimationSet animSet = new AnimationSet(true);
			ScaleAnimation sa = new ScaleAnimation(1.0f, 0.1f, 1.0f, 0.1f, 10f, 10f);
			sa.setDuration(300);
			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(300);
			animSet.addAnimation(sa);
			animSet.addAnimation(aa);
			mLayoutCarLiveinfo.startAnimation(animSet);
			mLayoutCarLiveinfo.setVisibility(View.GONE);
			mBtnLiveDetail.setBackgroundResource(R.drawable.plus_circle);
		}
	}

	// TO_FREE clears the focus car, resets Cars to free and closes any car window. Every status
	// then re-reads the span and re-syncs markers with setArroundCar(false), which does not force
	// the free panel.
	public void doRefreshCars(Constant.ChangeStatus status) {
		switch (status) {
			case TO_FREE:
				Cars.getInstance().setFocus(null);
				Cars.getInstance().setFree();
				if (infoWindowStatus.equals("SHOWCAR")) {
					mBaiduMap.hideInfoWindow();
					infoWindowStatus = "HIDE";
				}
				break;
			default:
				break;
		}
		doGetMapSpan();
		setArroundCar(false);
	}

	private void doFindCar() {
		isLoc = true;
		RentCommand.getInstance(this).doGetGpsFence();
		RentCommand.getInstance(this).doFindCar();
	}

	// Falls back to a full search when the car list is empty, and otherwise asks for the next car.
	// The button is greyed out for 300 ms in either case.
	private void doFindNextCar() {
		clickDelay(mBtnCarFindNext);
		if (Cars.getInstance().getCarList().size() == 0) {
			doFindCar();
		} else {
			RentCommand.getInstance(this).doFindNextCar();
		}
	}

	// Disables the button and re-enables it 300 ms later on the main-thread handler below.
	public void clickDelay(final Button btn) {
		btn.setEnabled(false);
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				btn.setEnabled(true);
			}
		};
		handler.postDelayed(runnable, 300);
	}

	Handler handler = new Handler();
	// Tracks what the single info window shows: "HIDE", "SHOWCAR" or "SHOWLOCATION". Each path
	// only closes the window when this matches its own kind, so a location window is never closed
	// by a car refresh and a car window is never closed by a location refresh.
	public String infoWindowStatus = "HIDE";

	@Override
	public void finish() {
		moveTaskToBack(true);
	}

	@Override
	protected void onDestroy() {
		// Stops location and unregisters the receiver registered in onCreate before destroying the
		// map view.
		mBaiduMap.setMyLocationEnabled(false);
		BaiduMapLoc.getInstance().stopMapLoc();
		unregisterReceiver(mReceiver);
		
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mBaiduMap.setMyLocationEnabled(false);
		BaiduMapLoc.getInstance().stopMapLoc();
	}

	@Override
	public void onBackPressed() {
		if (mDoubleBackToExitPressedOnce) {
			finish();
		} else {
			this.mDoubleBackToExitPressedOnce = true;
			super.makeToast("再按一次退出程序");
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mDoubleBackToExitPressedOnce = false;
				}
			}, 3000);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConnect(TANetWorkUtil.netType type) {
		super.onConnect(type);
		refreshAllStatus();

	}

	@Override
	public void onDisConnect() {
		// When the network drops, all timer handlers are stopped until the next connect or resume
		// restarts them.
		super.onDisConnect();
		stopTimerTask();

	}

}
