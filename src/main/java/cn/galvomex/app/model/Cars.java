/*
 * Keeps the client's view of vehicles in one lazily created singleton: a nearby list filled by
 * addCar and emptied by clearAll, a focus car, my car with its CAR_STATUS, a scanned car, the last
 * returned car, the fence corners, parking areas, rental records and feedback options. Coordinates
 * are kept as integer millionths of a degree and become LatLng only for parks. The setters that
 * take a CarInfo write into that object in place, so they change whatever getMyCar, getOrder or
 * getDrive handed out. Getters return the live lists and arrays, not copies.
 */
package cn.galvomex.app.model;

import cn.galvomex.activity.BaseActivity;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 车辆信息：周边车辆列表、焦点车辆、我的车及其状态、电子围栏、停车点、租车记录、评价选项
 */
public class Cars {

	private static Cars mCars = null;

	/**
	 * 我的车的状态：空闲、已预约、骑行中
	 */
	public enum CAR_STATUS {
		/**
		 * Only setMyCar and setFree change my car's status; getOrder and getDrive return my car
		 * only in the matching state.
		 */
		ON_FREE, ON_ORDER, ON_DRIVE
	}

	/** 周边车辆列表 */
	private ArrayList<CarInfo> mCarList = new ArrayList<CarInfo>();
	/** 当前选中（弹出信息）的车辆 */
	private CarInfo mFocusCar = null;
	/** 我预约或租用的车辆 */
	private CarInfo mMyCar = null;
	/** 我的车的状态 */
	private CAR_STATUS mMyCarStatus = CAR_STATUS.ON_FREE;
	/** 扫码得到的车辆 */
	private CarInfo mScanCar = null;
	/** 最近一次还的车辆 */
	private CarInfo mReturnCar = null;

	/** 电子围栏两个对角的纬度、经度（百万分之一度） */
	private int[] mGpsFenceLat = new int[2];
	/**
	 * Index 0 of both arrays is one corner and index 1 the opposite corner, as setGpsFence writes
	 * them.
	 */
	private int[] mGpsFenceLong = new int[2];

	/** 停车点 */
	private ArrayList<Park> mParkList = new ArrayList<Park>();

	/** 租车记录总数 */
	private String mRecordNum = "0";
	/** 租车记录 */
	public ArrayList<CarRecord> carRecordList = new ArrayList<CarRecord>();
	/** 还车后评价的选项 */
	public ArrayList<FeedBackOptions> feedBackOptionList = new ArrayList<FeedBackOptions>();

	/**
	 * Created on first use and kept for the life of the process; there is no reset, so the state
	 * outlives any single screen.
	 */
	public static Cars getInstance() {
		if (mCars == null) {
			mCars = new Cars();
		}
		return mCars;
	}

	/**
	 * 车辆信息，经纬度为百万分之一度，距离为米
	 */
	public static class CarInfo {
		public String carId;
		public String carType;
		public String carNumber;
		public int carLatitude;
		public int carLongtitude;
		/** 续航里程 */
		public String carLeftMile;
		/** 车辆状态，"0"为空闲可租，"33"已解锁，"34"已锁车 */
		public String carStatus;
		/** 到用户位置（或搜索位置）的距离 */
		public double carDistance;
		/** 收费标准 */
		public String carFee;
		public String carMaxspeed;
		/** 核载人数 */
		public String carCapacity;
		/** 还车时我的车的状态 */
		public CAR_STATUS carUseStatus;
		/** 电压 */
		public String carVoltage;

		/* 骑行中的实时信息 */
		public String carCurMile = "0";
		public String carDriveTime = "0";
		public String carSpeed = "";
		public String carCost = "0";

		/* 预约信息 */
		public String carOrderTime;
		public String carOrderStartTime;
		public String carOrderEndTime;
		public String carOrderTimeLeft;
		public String carOrderCost;
		public String carOrderPoint;

		/* 骑行结束后的费用信息 */
		public String carDriveStartTime;
		public String carDriveEndTime;
		public String carDriveCost;
		public String carDrivePoint;
		public String carSpeedMax;
		public String carSpeedAvg;

		/**
		 * Only the listing fields are set here. The live fields keep their "0" or "" defaults, and
		 * the booking and cost fields stay null, until the set...Info and set...Cost methods fill
		 * them.
		 */
		public CarInfo(String carId, String type, String carNumber, int latitude, int longtitude, String carLeftMile,
				String carStatus, double distance, String fee, String maxspeed, String capacity) {
			this.carId = carId;
			this.carType = type;
			this.carNumber = carNumber;
			this.carLatitude = latitude;
			this.carLongtitude = longtitude;
			this.carLeftMile = carLeftMile;
			this.carStatus = carStatus;
			this.carDistance = distance;
			this.carFee = fee;
			this.carMaxspeed = maxspeed;
			this.carCapacity = capacity;
		}
	}

	/**
	 * 停车点，中心点由百万分之一度换算，半径为米
	 */
	public static class Park {
		public LatLng parkPoint;
		public int parkRadius;

		public Park(int latitude, int longitude, int radius) {
			// Integer millionths become degrees, e.g. 39915000 / 1e6 gives 39.915; dividing by the
			// double 1e6 keeps the fraction that integer division would drop.
			this.parkPoint = new LatLng(latitude / 1e6, longitude / 1e6);
			this.parkRadius = radius;
		}
	}

	/**
	 * 租车记录，时长为秒，里程为米
	 */
	public static class CarRecord {
		public String carId;
		public String orderId;
		public String carNumber;
		public String carCost;
		public String carDriveTime;
		public String carOrderTime;
		public String carOrderStartTime;
		public String carOrderEndTime;
		public String carDriveStartTime;
		public String carDriveEndTime;
		public String carOrderCost;
		public String carDriveCost;
		public String carOrderPoint;
		public String carDrivePoint;
		public String carDriveMiles;
		public String carRecordType;
		/** 退款状态，"2"为已申请退款 */
		public String carRefund_status;
		/** 是否允许退款，"0"为允许 */
		public String cIs_allow_refund;
		/** 记录显示的时间：有预约时为预约开始时间，否则为骑行开始时间 */
		public String carSortTime;

		public CarRecord(String carId, String orderId, String carNumber, String cost, String driveTime,
				String orderTime, String orderStartTime, String orderEndTime, String driveStartTime,
				String driveEndTime, String orderCost, String driveCost, String orderPoint, String drivePoint,
				String driveMiles, String recordType, String refundStatus, String isAllowRefund) {
			this.carId = carId;
			this.orderId = orderId;
			this.carNumber = carNumber;
			this.carCost = cost;
			this.carDriveTime = driveTime;
			this.carOrderTime = orderTime;
			this.carOrderStartTime = orderStartTime;
			this.carOrderEndTime = orderEndTime;
			this.carDriveStartTime = driveStartTime;
			this.carDriveEndTime = driveEndTime;
			this.carOrderCost = orderCost;
			this.carDriveCost = driveCost;
			this.carOrderPoint = orderPoint;
			this.carDrivePoint = drivePoint;
			this.carDriveMiles = driveMiles;
			this.carRecordType = recordType;
			this.carRefund_status = refundStatus;
			this.cIs_allow_refund = isAllowRefund;
			// 缺少的时间由UserCommand填为"0"
			if (!orderStartTime.equals("0") && !orderStartTime.equals("")) {
				// Taken only for a real booking start; "0" or "" falls back to driveStartTime.
				// orderStartTime must be non-null, since equals is called on it.
				this.carSortTime = orderStartTime;
			} else {
				this.carSortTime = driveStartTime;
			}
		}
	}

	/**
	 * 还车后评价的一个选项
	 */
	public static class FeedBackOptions {
		public String feedBackId;
		public String feedBackValue;

		public FeedBackOptions(String id, String value) {
			this.feedBackId = id;
			this.feedBackValue = value;
		}
	}

	/* 周边车辆 */

	public ArrayList<CarInfo> getCarList() {
		return mCarList;
	}

	public int getNum() {
		return mCarList.size();
	}

	public void addCar(String carId, String type, String carNumber, int latitude, int longtitude, String carLeftMile,
			String carStatus, double distance, String fee, String maxspeed, String capacity) {
		// Appends without looking for an existing carId, so a repeated ID gives two entries and
		// getCarById finds the earlier one.
		mCarList.add(new CarInfo(carId, type, carNumber, latitude, longtitude, carLeftMile, carStatus, distance, fee,
				maxspeed, capacity));
	}

	/**
	 * 清空周边车辆列表
	 */
	public void clearAll() {
		mCarList.clear();
	}

	/**
	 * 按距离排序，bUp为true时由近到远
	 */
	public void sortCarListByDis(final Boolean bUp) {
		// Collections.sort is stable, so cars at equal distance keep their order. With distances
		// 300 and 120, bUp true gives 120 then 300, and false negates every comparison to give 300
		// then 120. bUp must not be null, because compare unboxes it.
		Collections.sort(mCarList, new Comparator<CarInfo>() {
			@Override
			public int compare(CarInfo lhs, CarInfo rhs) {
				int result = Double.compare(lhs.carDistance, rhs.carDistance);
				return bUp ? result : -result;
			}
		});
	}

	/**
	 * 列表中车辆ID（地图标记的标题）为carId的车辆，没有时返回null
	 */
	public CarInfo getCarById(String carId) {
		// Linear scan using equals; a null argument matches nothing, but every listed car needs a
		// non-null carId.
		for (CarInfo aCar : mCarList) {
			if (aCar.carId.equals(carId)) {
				return aCar;
			}
		}
		return null;
	}

	/* 焦点车辆 */

	public CarInfo getFocus() {
		return mFocusCar;
	}

	public void setFocus(CarInfo carInfo) {
		this.mFocusCar = carInfo;
	}

	public Boolean isFocus() {
		return mFocusCar != null;
	}

	/* 我的车 */

	public CarInfo getMyCar() {
		return mMyCar;
	}

	public CAR_STATUS getMyCarStatus() {
		return mMyCarStatus;
	}

	/**
	 * 设置我的车及其状态。同一辆车时只更新位置等信息，保留骑行和预约信息
	 */
	public void setMyCar(String carId, String type, String carNumber, int latitude, int longtitude,
			String carLeftMile, String carStatus, double distance, CAR_STATUS status, String fee, String maxspeed,
			String capacity) {
		// A new object is built only when the ID changes. For the same car the fields are updated
		// in place, so its booking and ride data survive and references held elsewhere still point
		// at it.
		if (mMyCar == null || !mMyCar.carId.equals(carId)) {
			mMyCar = new CarInfo(carId, type, carNumber, latitude, longtitude, carLeftMile, carStatus, distance, fee,
					maxspeed, capacity);
		} else {
			mMyCar.carType = type;
			mMyCar.carNumber = carNumber;
			mMyCar.carLatitude = latitude;
			mMyCar.carLongtitude = longtitude;
			mMyCar.carLeftMile = carLeftMile;
			mMyCar.carStatus = carStatus;
			mMyCar.carDistance = distance;
			mMyCar.carFee = fee;
			mMyCar.carMaxspeed = maxspeed;
			mMyCar.carCapacity = capacity;
		}
		// The status is replaced in both branches, even when the car is the same.
		mMyCarStatus = status;
	}

	/**
	 * 没有预约或租用的车
	 */
	public void setFree() {
		// Drops the car object as well as the status, so getMyCar returns null afterwards.
		mMyCar = null;
		mMyCarStatus = CAR_STATUS.ON_FREE;
	}

	public Boolean isFree() {
		return mMyCarStatus == CAR_STATUS.ON_FREE;
	}

	public Boolean isOrder() {
		return mMyCarStatus == CAR_STATUS.ON_ORDER;
	}

	public Boolean isDrive() {
		return mMyCarStatus == CAR_STATUS.ON_DRIVE;
	}

	/**
	 * 已预约时为我的车，否则为null
	 */
	public CarInfo getOrder() {
		// Returns null in any other state even if mMyCar is set; while riding, getOrder is null
		// but getMyCar is not.
		if (mMyCarStatus == CAR_STATUS.ON_ORDER) {
			return mMyCar;
		}
		return null;
	}

	/**
	 * 骑行中时为我的车，否则为null
	 */
	public CarInfo getDrive() {
		if (mMyCarStatus == CAR_STATUS.ON_DRIVE) {
			return mMyCar;
		}
		return null;
	}

	/* 扫码和还车 */

	public CarInfo getScanCar() {
		return mScanCar;
	}

	public void setScanCar(String carId, String type, String carNumber, int latitude, int longtitude,
			String carLeftMile, String carStatus, double distance, String fee, String maxspeed, String capacity) {
		// Replaces any earlier scanned car; nothing here clears it.
		mScanCar = new CarInfo(carId, type, carNumber, latitude, longtitude, carLeftMile, carStatus, distance, fee,
				maxspeed, capacity);
	}

	public CarInfo getReturnCar() {
		return mReturnCar;
	}

	public void setReturnCar(String carId, String type, String carNumber, int latitude, int longtitude,
			String carLeftMile, String carStatus, double distance, CAR_STATUS status) {
		// Fee, max speed and capacity are left empty. carUseStatus, which the constructor does not
		// set, records the state my car had when it was returned.
		mReturnCar = new CarInfo(carId, type, carNumber, latitude, longtitude, carLeftMile, carStatus, distance, "",
				"", "");
		mReturnCar.carUseStatus = status;
	}

	/* 预约、骑行信息和费用 */

	/**
	 * 骑行中的实时信息：已行驶里程（米）、时长（秒）、速度、费用
	 */
	public void setDriveInfo(CarInfo carInfo, String curMile, String driveTime, String speed, String cost) {
		// Writes into the given object; passing getDrive() while not riding passes null and
		// throws.
		carInfo.carCurMile = curMile;
		carInfo.carDriveTime = driveTime;
		carInfo.carSpeed = speed;
		carInfo.carCost = cost;
	}

	/**
	 * 预约中的信息，剩余时间为秒
	 */
	public void setOrderInfo(CarInfo carInfo, String orderTime, String orderStartTime, String orderEndTime,
			String orderTimeLeft, String orderCost, String orderPoint) {
		carInfo.carOrderTime = orderTime;
		carInfo.carOrderStartTime = orderStartTime;
		carInfo.carOrderEndTime = orderEndTime;
		carInfo.carOrderTimeLeft = orderTimeLeft;
		carInfo.carOrderCost = orderCost;
		carInfo.carOrderPoint = orderPoint;
	}

	/**
	 * 结束预约后的预约费用
	 */
	public void setOrderCost(CarInfo carInfo, String orderTime, String orderStartTime, String orderEndTime,
			String orderCost, String orderPoint) {
		// Unlike setOrderInfo, this leaves carOrderTimeLeft as it was.
		carInfo.carOrderTime = orderTime;
		carInfo.carOrderStartTime = orderStartTime;
		carInfo.carOrderEndTime = orderEndTime;
		carInfo.carOrderCost = orderCost;
		carInfo.carOrderPoint = orderPoint;
	}

	/**
	 * 还车后的骑行费用
	 */
	public void setDriveCost(CarInfo carInfo, String driveTime, String driveStartTime, String driveEndTime,
			String driveCost, String drivePoint, String speedMax, String speedAvg) {
		// carDriveTime is also written by setDriveInfo, so this final value replaces the last live
		// one.
		carInfo.carDriveTime = driveTime;
		carInfo.carDriveStartTime = driveStartTime;
		carInfo.carDriveEndTime = driveEndTime;
		carInfo.carDriveCost = driveCost;
		carInfo.carDrivePoint = drivePoint;
		carInfo.carSpeedMax = speedMax;
		carInfo.carSpeedAvg = speedAvg;
	}

	/* 电子围栏 */

	/**
	 * 围栏两个对角的坐标（百万分之一度）
	 */
	public void setGpsFence(int lat1, int long1, int lat2, int long2) {
		// lat1 and long1 go to index 0, lat2 and long2 to index 1; no ordering between the two
		// corners is enforced.
		mGpsFenceLat[0] = lat1;
		mGpsFenceLat[1] = lat2;
		mGpsFenceLong[0] = long1;
		mGpsFenceLong[1] = long2;
	}

	public int[] getGpsFenceLat() {
		// Returns the stored array itself, so writes by the caller change the fence.
		return mGpsFenceLat;
	}

	public int[] getGpsFenceLong() {
		return mGpsFenceLong;
	}

	/* 停车点 */

	public void addParks(int latitude, int longitude, int radius) {
		// The radius is kept in metres as given; only the centre is converted.
		mParkList.add(new Park(latitude, longitude, radius));
	}

	public void clearParks() {
		mParkList.clear();
	}

	public ArrayList<Park> getParkList() {
		return mParkList;
	}

	/* 租车记录 */

	public void setRecordNum(String recordNum) {
		// Kept as the server's string; nothing here parses it.
		this.mRecordNum = recordNum;
	}

	/* 评价选项 */

	public void addFeedBackOptions(BaseActivity context, FeedBackOptions option) {
		// Appends with no duplicate check.
		feedBackOptionList.add(option);
	}
}
