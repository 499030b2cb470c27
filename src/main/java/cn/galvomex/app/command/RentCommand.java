/*
 * Sends the app's rental requests to the server through JsonTask and handles their replies: car
 * lists, scan lookup, reservation, rent, lock, unlock, return, and polling of reservation and ride
 * details. Each request carries a per-command index from SendIndex; ctrlCarInfo drops replies
 * whose index is below the matching ReceiveIndex, parses cars into the Cars singleton via
 * setCarInfo and moves RentContext to the state given by use_type. onCommandSuccess reaches each
 * handler by reflection through the id-to-name map. Car-changing actions first pass
 * showMakeSureDialog, whose confirm button starts a command timer that the reply handlers stop.
 */
package cn.galvomex.app.command;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvomex.activity.BaseActivity;
import cn.galvomex.activity.MainActivity;
import cn.galvomex.activity.R;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;
import cn.galvomex.state.RentContext;
import cn.galvomex.task.JsonTask;
import cn.galvomex.timerHandler.TimerFactory;
import cn.galvomex.timerHandler.TimerHandlerBase;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ProgressUtil;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 租赁相关业务服务类
 */
@SuppressLint("InflateParams")
public class RentCommand implements Command
{
	/** 父Activity */
	private static BaseActivity mBaseActivity;
	/**
	 * The single instance, created lazily by the first getInstance(Context) call; getInstance()
	 * returns null until that call has happened.
	 */
	private static RentCommand rentCommand = null;
	/**
	 * Cursor into the Cars list used to step through free cars (status "0") for the find feature.
	 * It is reset to 0 whenever the list is cleared or a fresh find result arrives, and
	 * doFindNextCar moves it past each car it locates.
	 */
	private static int mfindCarIndex = 0;

	/**
	 * Per-command counters for outgoing requests. Each sender puts the current value in the
	 * "index" field and post-increments it. When a counter reaches Integer.MAX_VALUE the sender
	 * resets it and its ReceiveIndex twin to 0 together, so MAX_VALUE itself is never sent.
	 */
	public static class SendIndex {
		public static int getMyCar = 0, findScanCar = 0, getAllCar = 0, lockCar = 0, unlockCar = 0, orderCar = 0, orderCancelCar = 0,
				driveCar = 0, returnCar = 0, getRealTimeInfoCar = 0, getOrderInfo = 0, getGPSFence = 0, cancelOrderInfo = 0, returnCarInfo = 0;
	}

	/**
	 * Highest index accepted so far for each command by ctrlCarInfo; a reply whose echoed index is
	 * lower is dropped, while an equal index is accepted again. ctrlCarInfo never compares
	 * getGPSFence, cancelOrderInfo or returnCarInfo, so those fields only take part in the wrap
	 * reset.
	 */
	public static class ReceiveIndex {
		public static int getMyCar = 0, findScanCar = 0, getAllCar = 0, lockCar = 0, unlockCar = 0, orderCar = 0, orderCancelCar = 0,
				driveCar = 0, returnCar = 0, getRealTimeInfoCar = 0, getOrderInfo = 0, getGPSFence = 0, cancelOrderInfo = 0, returnCarInfo = 0;
	}
	
	/**
	 * Polling timers built once in initTimeHandlers with the activity current at construction;
	 * stopTimeHandler stops this one, the drive-info timer and the glint timer together.
	 */
	TimerHandlerBase mGetCarOrderInfoHandler;
	TimerHandlerBase mGetCarDriveInfoHandler;
	TimerHandlerBase mGlintCarHandler;
	/**
	 * Repeating timer for the command confirmed in showMakeSureDialog, or for the automatic
	 * reservation cancel started by the order poll. It is assigned only in those two places; the
	 * reply, fail and error handlers call stop on it when a car operation settles.
	 */
	TimerHandlerBase mSureOrderOrDrive;
	/**
	 * All-cars timer assigned only in onCommandSuccessDriveCar, where it is stopped right after
	 * creation; only the result-31 path of onCommandSuccessReturnCar starts it.
	 */
	TimerHandlerBase timerHandlerALLCar;
	
	/**
	 * Tells setCarInfo where parsed cars go. MY_CAR updates the user's own car, or for a scan
	 * reply both adds the car to the list and records it as the scanned car; ALL_CAR adds every
	 * car to the list. ARROUND_CAR and FIND_CAR fall to setCarInfo's default branch and store
	 * nothing.
	 */
	public enum CarResponseType 
	{
		MY_CAR,
		ARROUND_CAR,
		FIND_CAR,
		ALL_CAR
	}
	
	private final int MAX_FREQ = Integer.MAX_VALUE;
	/**
	 * Extra "outpark" value sent with the return request. doReturnCar sets it to null for each new
	 * return; onCommandFail sets it to "1" when a return reply carries resInt 38 and then asks the
	 * user to confirm again.
	 */
	private String outpark = "";
	
	/**
	 * 按距离排序车辆列表
	 */
	public void sortCarListByDis(Boolean bUp)
	{
		// The ordering is done inside Cars; onCommandSuccessFindCar calls this with true before
		// its cursor picks the first free car, so the find cursor follows whatever order Cars
		// leaves the list in.
		Cars.getInstance().sortCarListByDis(bUp);
	}
	
	// 服务器返回的车辆总数
	private int mCarNum = 0;
	/* 请求车的数量 默认100 */
	private int mCarAskNum = 100;
	/**
	 * Start of the car page sent as "from", paired with mCarAskNum sent as "to". Example with
	 * total_num 250: first 1..100, then the reply moves to 101..200, then 201..250, and the third
	 * reply stops because 250 is not above 250.
	 */
	public int mCarFrom = 1;
	/**
	 * When true, the next all-cars reply is handed to onCommandSuccessFindCar instead of
	 * refreshing the map, and doGetAllCar shows a progress indicator while sending; the all-cars
	 * handler clears it after the find branch runs.
	 */
	public boolean isFindcar = false;
	// 命令ID与处理方法名的映射
	private Map<String, String> mFunMap;

	// 已定位的空闲车辆数
	int mfindCarCount = 0;
	// 单例设计模式
	private RentCommand()
	{
		// The map must exist before initFunMap fills it, and initTimeHandlers reads the static
		// mBaseActivity, which getInstance(Context) assigns before calling this constructor.
		mFunMap = new HashMap<String, String>();
		initFunMap();
		// Timers are only created here, not started; the polling ones receive whatever activity
		// getInstance(Context) set just before construction.
		initTimeHandlers();
		
		// Registers this instance with the rental state holder, which ctrlCarInfo and the reply
		// handlers later drive through changeState.
		RentContext.setInstance(MainActivity.getInstance(), this);
	}
	
	/**
	 * Maps a command id to a handler name that onCommandSuccess resolves by reflection with
	 * (String, Map) parameters, and commandCorrect accepts only ids found here. Two pairs share a
	 * handler: "17" and "34" go to onCommandSuccessCancelCar, "16" and "35" to
	 * onCommandSuccessReturnCar, and those handlers branch on the id. Renaming a handler without
	 * changing its string here breaks dispatch only at runtime.
	 */
	private void initFunMap(){
		// 获取周围空闲的车
		mFunMap.put("25","onCommandSuccessGetAllCar");
		// 扫码找车
		mFunMap.put("30","onCommandSuccessFindScanCar");
		// 预约车辆
		mFunMap.put("14","onCommandSuccessOrderCar");
		// 租车
		mFunMap.put("15","onCommandSuccessDriveCar");
		// 还车
		mFunMap.put("16","onCommandSuccessReturnCar");
		// 取消预约车辆
		mFunMap.put("17","onCommandSuccessCancelCar");
		// 获取我租用的车信息
		mFunMap.put("18", "onCommandSuccessGetMyCar");
		// 获取预约车信息
		mFunMap.put("23", "onCommandSuccessGetMyCarOrderInfo");
		// 获取电子围栏信息
		mFunMap.put("20", "onCommandSuccessGetGpsFence");
		// 骑行中的车辆定时获取实时的信息
		mFunMap.put("19", "onCommandSuccessGetMyCarDriveInfo");
		// 结束预约的时候返回的信息
		mFunMap.put("34", "onCommandSuccessCancelCar");
		// 还车成功后返回成功行驶信息
		mFunMap.put("35", "onCommandSuccessReturnCar");
		// 锁车
		mFunMap.put("39", "onCommandSuccessLockCar");
		// 解锁
		mFunMap.put("40", "onCommandSuccessUnlockCar");
	}
	
	/**
	 * Builds the drive-info poll every 5000 ms and the order-info poll every 30000 ms, both capped
	 * by Constant.HTTP_SEND_TIME_MAX_FREQ, plus the glint timer from its own factory method;
	 * nothing here starts any of them.
	 */
	private void initTimeHandlers(){

		/* 开始骑行后定时获取当前骑行的实时信息（里程、费用），每5秒一次 */
		mGetCarDriveInfoHandler = TimerFactory
				.getTimerHandlerNormal(Constant.OrderCommand.DO_GET_CAR_DRIVE_INFO,
						5000, Constant.HTTP_SEND_TIME_MAX_FREQ,
						mBaseActivity);
		/* 预约成功后定时获取预约信息，每30秒一次 */		
		mGetCarOrderInfoHandler = TimerFactory
				.getTimerHandlerNormal(Constant.OrderCommand.DO_GET_CAR_ORDER_INFO,
						30000, Constant.HTTP_SEND_TIME_MAX_FREQ,
						mBaseActivity);
		// 车辆闪烁定时器
		mGlintCarHandler = TimerFactory
				.getTimerHandlerGlint();
	}

	/**
	 * 获取指定父Activity的RentCommand指令任务类的实例
	 * @param context
	 * @return RentCommand的实例
	 */
	public static RentCommand getInstance(Context context)
	{
		// The activity pointer is overwritten on every call, even once the instance exists, so
		// toasts, dialogs and requests use the most recently passed context. The cast throws
		// ClassCastException for any Context that is not a BaseActivity.
		mBaseActivity = (BaseActivity) context;
		
		if (rentCommand == null)
		{
			rentCommand = new RentCommand();
		}

		return rentCommand;
	}
	/**
	 * 获取已创建的RentCommand指令任务类的实例
	 * @return RentCommand的实例
	 */
	public static RentCommand getInstance()
	{
		// Returns the existing instance without touching mBaseActivity; null until
		// getInstance(Context) has run once.
		return rentCommand;
	}

	/**
	 * These accessors let other classes start or stop the polling timers; within this class the
	 * timers are only stopped, never started.
	 */
	public TimerHandlerBase getGetCarOrderInfoHandler() {
		return mGetCarOrderInfoHandler;
	}
	
	public TimerHandlerBase getGetCarDriveInfoHandler() {
		return mGetCarDriveInfoHandler;
	}
	
	public TimerHandlerBase getGlintCarHandler() {
		return mGlintCarHandler;
	}
	
	/**
	 * 判断用户是否已登录
	 * @return 是否合法
	 */
	private Boolean judgeValid()
	{
		// The user counts as logged in only when both the stored user name and password are
		// non-empty. On failure a login toast is shown as a side effect, so doGetAllCar and
		// doGetGpsFence also show it when they fall back to the public user name.
		Boolean bValid = false;

		if ( !User.getInstance().getUserName().equals("") && !User.getInstance().getPassword().equals(""))
		{
			bValid = true;
		}
		else
		{			
			mBaseActivity.makeToast("请先登录");
			bValid = false;
		}
		return bValid;
	}

	// 空值转为"0"
	private String properData(String value){
		// Replaces a missing reply field with "0" so setters and dialogs get a number string; an
		// empty string is returned unchanged.
		if (value==null) 
			return "0";
		else 
			return value;
	}
	
	/**
	 * 获取我的车信息的方法 
	 */
	public void doGetMyCar()
	{
		// Sends the user's own car request over HTTPS with credentials and the next getMyCar
		// index. No progress indicator is shown; onCommandSuccessGetMyCar releases the click flag
		// when the reply arrives.
		LogUtil.i(this, "doGetMyCar  " );
		//判断用户是否合法
		if (judgeValid())
		{
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			// The value array lines up position by position with the key array below; any new
			// field has to be added at the same position in both.
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] { 
							"18", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							Integer.toString(SendIndex.getMyCar++)
					},
					new String[] { 
							"command_id",
							"username",
							"password",
							"index" 
					},
					"api/rent/use_car"
			);
			// Wrap both counters together once the post-increment reaches Integer.MAX_VALUE, so
			// the next request goes out as 0 and ctrlCarInfo does not reject it as older than the
			// stored receive index. Every sender below repeats this step for its own counter.
			if (SendIndex.getMyCar == Integer.MAX_VALUE)
			{
				SendIndex.getMyCar = 0;
				ReceiveIndex.getMyCar = 0;
			}
		}
	}

	/**
	 * 扫码找车
	 * @param ScanCarId 被扫车的ID
	 */
	public void doGetScanCar(String ScanCarId)
	{
		LogUtil.i(this, "doGetScanCar  " );
		
		//判断用户是否合法
		if (judgeValid() )
		{
			// 扫描的车辆号为空则直接return 避免再次与服务器交互
			if (ScanCarId == null || ScanCarId.equals("")) {
				// An empty or null car id returns before any request is built, so nothing is sent
				// and no progress indicator appears.
				return;
			}
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			// doGetCode reports whether a request went out. If it did, a timed progress indicator
			// is shown; if not, the click flag is released so the user can tap again.
			boolean isSending = mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] { 
							"30", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							ScanCarId,
							Integer.toString(SendIndex.findScanCar++)
					},
					new String[] { 
							"command_id",
							"username",
							"password",
							"car_id",
							"index" 
					},
					"api/rent/find_car"
			);
			
			if (isSending){			
				ProgressUtil.showProgressWithTime(mBaseActivity);
			}
			else{
				App.getInstance().setclicked(false);
			}
			if (SendIndex.findScanCar == Integer.MAX_VALUE)
			{
				SendIndex.findScanCar = 0;
				ReceiveIndex.findScanCar = 0;
			}
		}
	}
	
	/**
	 * 获取周边可用车的方法
	 * 请求地点类型设置和请求车辆数量设置 
	 */
	public void doGetAllCar()
	{
		LogUtil.i(this, "doGetAllCar ");
		// The network check comes first; with no network only a toast is shown and nothing is
		// sent.
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			return;
		}
		// Sent over plain HTTP and without a password, so it also works before login under the
		// shared public user name.
		App.getInstance().setisHttps(false);

		String sendUserName = User.getInstance().getUserName();
		// 用户未登录时使用公共用户名
		if (!judgeValid()) {
			sendUserName = "publicuser";
		}
		// Position defaults are "0", "0" and an empty city. The device position applies when
		// showing my address and both its coordinates are non-zero; the searched position applies
		// when not showing my address and both search coordinates are non-zero. The two tests
		// differ on getShowMyAddr, so at most one of them applies.
		String sendLat = "0";
		String sendLon = "0";
		String sendCity = "";
		if (User.getInstance().getLatitude() != 0
				&& User.getInstance().getLontitude() != 0
				&& User.getInstance().getShowMyAddr()) {
			sendLat = Integer.toString(User.getInstance().getLatitude());
			sendLon = Integer.toString(User.getInstance().getLontitude());
			sendCity = User.getInstance().getCity();
		}
		// 不显示我的位置时使用用户搜索的位置
		if (User.getInstance().getSearchLat() != 0 
				&& User.getInstance().getSearchLong() != 0
				&& !User.getInstance().getShowMyAddr()) {
			sendLat = Integer.toString(User.getInstance().getSearchLat());
			sendLon = Integer.toString(User.getInstance().getSearchLong());
			sendCity = User.getInstance().getSearchCity();
		}
		LogUtil.i(this, "doGetAllCar mCarFrom" + mCarFrom);
		LogUtil.i(this, "doGetAllCar mCarAskNum" + mCarAskNum);
		JsonTask mJsonTask = new JsonTask();
		// "from" and "to" come from mCarFrom and mCarAskNum, which onCommandSuccessGetAllCar
		// advances for the next page and doFindCar resets to the first 100 cars.
		boolean isSending = mJsonTask.doGetCode(
				mBaseActivity, 
				new String[] { 
						"25", 
						sendUserName,
						sendLat,
						sendLon,
						sendCity,
						Integer.toString(mCarFrom),
						Integer.toString(mCarAskNum),
						Integer.toString(SendIndex.getAllCar++)
				},
				new String[] { 
						"command_id",
						"username",
						"latitude",
						"longitude",
						"city",
						"from",
						"to",
						"index" 
				},
				"api/rent/all_cars"
		);
		// Progress is shown only for a find request that went out; a send that did not go out
		// releases the click flag whether or not it was a find.
		if ( isFindcar && isSending) {
			ProgressUtil.showProgressWithTime(mBaseActivity);
		} else if (!isSending)
		{
			App.getInstance().setclicked(false);
		}
		if (SendIndex.getAllCar == Integer.MAX_VALUE)
		{
			SendIndex.getAllCar = 0;
			ReceiveIndex.getAllCar = 0;
		}
	}
	
	/**
	 * 找车
	 */
	public void doFindCar() {
		// Requires network and login, releasing the click flag on either failure, then forces find
		// mode and resets paging to cars 1..100 so the reply goes to onCommandSuccessFindCar.
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		if ( !judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		isFindcar = true;
		mCarFrom = 1;
		mCarAskNum = 100;
		
		doGetAllCar();
	}
	
	/**
	 * 定位下一辆空闲车辆，超过5辆或没有更多车辆时重新找车
	 */	
	public void doFindNextCar() {
		// Steps to the next free car in the current list without a request, unless the step limit
		// or the end of the list forces a fresh fetch.
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		if ( !judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		
		// Advances the cursor to the next car with status "0" and counts it; cars with any other
		// status are skipped. The cursor stays on the found car so it can be located before moving
		// on.
		while (mfindCarIndex < Cars.getInstance().getNum())
		{
			if (Cars.getInstance().getCarList().get(mfindCarIndex).carStatus.equals("0"))
			{
				mfindCarCount ++;
				break;
			}
			mfindCarIndex++;
		}
		
		// The fifth free car found by this method triggers a fresh fetch in find mode instead of
		// being shown. Example: the find reply locates one car, calls one to four locate the next
		// four with counts 1 to 4, and call five reaches count 5, resets cursor and count, and
		// requests the list again.
		if (mfindCarCount >= 5 || mfindCarIndex >= Cars.getInstance().getNum())
		{
			mfindCarIndex = 0;
			mfindCarCount = 0;
			isFindcar = true;
			doGetAllCar();
			return;
		}
		LogUtil.i(this, "doLocateFindCar" + mfindCarIndex);
		// The map locates the car at the cursor position; the cursor then moves past it so the
		// next call searches from the following entry.
		MainActivity.getInstance().doLocateFindCar(mfindCarIndex);
		mfindCarIndex ++;
		App.getInstance().setclicked(false);
	}
	
	/**
	 * 锁车
	 */
	public void doLockCar()
	{
		// Lock, unlock, reserve, cancel, rent and return all follow this shape: check network,
		// then login, releasing the click flag on each failure, then ask for confirmation. The
		// request itself is built by the matching Sure method; the dialog's confirm button hands
		// the command to a TimerFactory timer instead of calling that method directly.
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		//判断用户是否合法
		if (!judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		// The dialog text asks the user to confirm locking; DO_LOCK_CAR is the command the confirm
		// button passes to the timer.
		showMakeSureDialog(Constant.OrderCommand.DO_LOCK_CAR,
				"确认锁车吗？");
	}	

	/**
	 * 确认锁车消息处理方法
	 */
	public void doLockCarSure()
	{
		//判断用户是否合法
		if (judgeValid())
		{
			// Uses the user's own car id, so Cars must hold that car by the time this runs; the
			// reply comes back as "39" and is handled by onCommandSuccessLockCar.
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] {
							"39", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							Cars.getInstance().getMyCar().carId,
							Integer.toString(SendIndex.lockCar++)
					},
					new String[] {
							"command_id",
							"username",
							"password",
							"car_id",
							"index"
					},
					"/api/rent/lock_car");
			if (SendIndex.lockCar == Integer.MAX_VALUE)
			{
				SendIndex.lockCar = 0;
				ReceiveIndex.lockCar = 0;
			}
		}
	}	

	/**
	 * 解锁车
	 */
	public void doUnlockCar()
	{
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		//判断用户是否合法
		if (!judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		showMakeSureDialog(Constant.OrderCommand.DO_UNLOCK_CAR,
				"确认解锁吗？");
	}	

	/**
	 * 确认解锁消息处理方法
	 */
	public void doUnlockCarSure()
	{
		//判断用户是否合法
		if (judgeValid())
		{
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			// Same request shape as locking, sent as "40" with the user's own car id and its own
			// unlock counter; onCommandSuccessUnlockCar handles the reply.
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] {
							"40", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							Cars.getInstance().getMyCar().carId,
							Integer.toString(SendIndex.unlockCar++)
					},
					new String[] {
							"command_id",
							"username",
							"password",
							"car_id",
							"index"
					},
					"/api/rent/unlock_car");
			if (SendIndex.unlockCar == Integer.MAX_VALUE)
			{
				SendIndex.unlockCar = 0;
				ReceiveIndex.unlockCar = 0;
			}
		}
	}	
	
	/**
	 * 预约车辆
	 */
	public void doOrderCar() {
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		//判断用户是否合法
		if (!judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		// Reserving needs a focused car whose status is exactly "0"; any other status is reported
		// as in use by someone else and the click flag is released.
		if (Cars.getInstance().getFocus() == null)
		{
			mBaseActivity.makeToast("未选择车辆");
			App.getInstance().setclicked(false);
			return;
		}
		if (!Cars.getInstance().getFocus().carStatus.equals("0")) 
		{
			mBaseActivity.makeToast("这辆车正在被其他人使用");
			App.getInstance().setclicked(false);
			return;
		}
		// The confirm text states a 10-minute reservation; DO_ORDER_CAR is handed to the command
		// timer on confirm.
		showMakeSureDialog(Constant.OrderCommand.DO_ORDER_CAR,
				"确认预约吗？预约时间为10分钟!");
	}
	
	/**
	 * 确认预约车辆
	 */
	public void doOrderCarSure()
	{
		//判断用户是否合法
		if (judgeValid())
		{
			// Reserves the focused car, so the focus must still be set when the timer fires this
			// method.
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] {
							"14", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							Cars.getInstance().getFocus().carId,
							Integer.toString(SendIndex.orderCar++)
					},
					new String[] {
							"command_id",
							"username",
							"password",
							"car_id",
							"index"
					},
					"api/rent/order_car");
			// All polling timers stop once the reservation request is sent; the reply then updates
			// the state through ctrlCarInfo.
			stopTimeHandler();
			if (SendIndex.orderCar == Integer.MAX_VALUE)
			{
				SendIndex.orderCar = 0;
				ReceiveIndex.orderCar = 0;
			}
		}
	}	

	/**
	 * 取消预约车辆
	 */
	public void doOrderCarCancel()
	{
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		//判断用户是否合法
		if (!judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		showMakeSureDialog(Constant.OrderCommand.DO_ORDER_CAR_CANCEL,
				"确认取消预约吗？");
	}	

	/**
	 * 确认取消预约车辆
	 */
	public void doOrderCarCancelSure()
	{
		// Sends only credentials and the index, with no car id and no login check of its own; the
		// login was checked in doOrderCarCancel before the dialog.
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(
				mBaseActivity, 
				new String[] {
						"17", 
						User.getInstance().getUserName(),
						User.getInstance().getPassword(),
						Integer.toString(SendIndex.orderCancelCar++)
				},
				new String[] {
						"command_id",
						"username",
						"password",
						"index"
				},
				"api/rent/cancel_order");
		// Polling stops as soon as the cancel request is sent, as it does for reserve and rent.
		stopTimeHandler();
		if (SendIndex.orderCancelCar == Integer.MAX_VALUE)
		{
			SendIndex.orderCancelCar = 0;
			ReceiveIndex.orderCancelCar = 0;
		}
	}
	
	/**
	 * 租车
	 */
	public void doDriveCar()
	{
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		//判断用户是否合法
		if (!judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		// With no focused car, doDriveCarSure takes the user's own car. A car not in status "0" may
		// still be rented when it is the user's own car, e.g. one they reserved.
		if (Cars.getInstance().getFocus() != null && !Cars.getInstance().getFocus().carStatus.equals("0")) 
		{
			// The focused car is busy: renting is allowed only when it is the user's own car,
			// matched by car id; with no own car, or a different id, the in-use toast is shown.
			if (Cars.getInstance().getMyCar() == null)
			{
				mBaseActivity.makeToast("这辆车正在被其他人使用");
				App.getInstance().setclicked(false);
				return;
			}
			else if (!Cars.getInstance().getMyCar().carId.equals(Cars.getInstance().getFocus().carId)) 
			{
				mBaseActivity.makeToast("这辆车正在被其他人使用");
				App.getInstance().setclicked(false);
				return;
			}
		}
		// Reached with no focus at all, with a free focused car, or with the user's own busy car;
		// doDriveCarSure then chooses which id to send.
		showMakeSureDialog(Constant.OrderCommand.DO_DRIVE_CAR,
				"确认租车吗？");
	}
	
	/**
	 * 确认租车
	 */
	public void doDriveCarSure()
	{
		// Prefers the user's own car, for example a reserved one, and falls back to the focused
		// car; with neither, nothing is sent.
		Cars.CarInfo carInfo = Cars.getInstance().getMyCar();
		if (carInfo == null && Cars.getInstance().getFocus() != null)
		{
			carInfo = Cars.getInstance().getFocus();
		}
		
		if (carInfo != null) {
			App.getInstance().setisHttps(true);
			// is_order is "true" exactly when Cars.getOrder() is non-null and is sent as a string
			// field with the rent request.
			String is_order = "true";
			if (Cars.getInstance().getOrder() == null) {
			  is_order = "false";
			}
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] {
							"15", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							carInfo.carId,
							is_order,
							Integer.toString(SendIndex.driveCar++)
					},
					new String[] {
							"command_id",
							"username",
							"password",
							"car_id",
							"is_order",
							"index"
					},
					"api/rent/drive_car");
            // Polling stops once the rent request is out; onCommandSuccessDriveCar handles the
            // reply.
            stopTimeHandler();
			if (SendIndex.driveCar == Integer.MAX_VALUE)
			{
				SendIndex.driveCar = 0;
				ReceiveIndex.driveCar = 0;
			}
		}
	}	

	/**
	 * 还车
	 */
	public void doReturnCar()
	{
		if ( !App.getInstance().getNetWorkStatus())
		{
			mBaseActivity.makeToast("网络不给力");
			App.getInstance().setclicked(false);
			return;
		}
		//判断用户是否合法
		if (!judgeValid())
		{
			App.getInstance().setclicked(false);
			return;
		}
		// Each new return starts without the outpark value; only a resInt 38 failure in
		// onCommandFail sets it to "1" before asking again.
		outpark = null;
		showMakeSureDialog(Constant.OrderCommand.DO_RETURN_CAR,
				"确认还车吗？");
	}
	
	/**
	 * 确认还车
	 */
	public void doReturnCarSure()
	{
		// No login check here; doReturnCar checked it before showing the dialog.
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		
		// Here "index" comes before "outpark" in both arrays; outpark is null on a first attempt
		// and "1" after a resInt 38 failure.
		mJsonTask.doGetCode(
				mBaseActivity, 
				new String[] {
						"16", 
						User.getInstance().getUserName(),
						User.getInstance().getPassword(),						
						Integer.toString(SendIndex.returnCar++),
						outpark
				},
				new String[] {
						"command_id",
						"username",
						"password",
						"index",
						"outpark"
				},
				"api/rent/return_car");
		if (SendIndex.returnCar == Integer.MAX_VALUE)
		{
			SendIndex.returnCar = 0;
			ReceiveIndex.returnCar = 0;
		}
	}
	
	/**
	* 骑行过程中定期获取骑行的实时信息
	*/
	public void doGetMyCarDriveInfo()
	{
		//判断用户是否合法
		if (judgeValid() && Cars.getInstance().isDrive())
		{
			// Background poll, sent only while logged in and while Cars reports a ride; after the
			// ride ends a timer tick sends nothing.
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] {
							"19",
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							Integer.toString(SendIndex.getRealTimeInfoCar++)
					},
					new String[] {
							"command_id",
							"username",
							"password",
							"index"
					},
					"api/rent/detail_use_car");							
			if (SendIndex.getRealTimeInfoCar == Integer.MAX_VALUE)
			{
				SendIndex.getRealTimeInfoCar = 0;
				ReceiveIndex.getRealTimeInfoCar = 0;
			}
		}
	}			

	/**
	* 定期获取预约车辆信息
	*/
	public void doGetMyCarOrderInfo()
	{
		//判断用户是否合法
		if (judgeValid() && Cars.getInstance().isOrder())
		{
			// Background poll for an active reservation, sent only while logged in and while Cars
			// reports an order.
			App.getInstance().setisHttps(true);
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(
					mBaseActivity, 
					new String[] { 
							"23", 
							User.getInstance().getUserName(),
							User.getInstance().getPassword(),
							Integer.toString(SendIndex.getOrderInfo++)
					},
					new String[] { 
							"command_id",
							"username",
							"password",
							"index" 
					},
					"api/rent/order_info"
			);
			if (SendIndex.getOrderInfo == Integer.MAX_VALUE)
			{
				SendIndex.getOrderInfo = 0;
				ReceiveIndex.getOrderInfo = 0;
			}
		}
	}					
	
	/**
	 * 获取电子围栏信息
	 */
	public void doGetGpsFence()
	{
		// 用户未登录时使用公共用户名
		String sendUserName = User.getInstance().getUserName();
		//判断用户是否合法
		if (!judgeValid())
		{
			// Not logged in: the fence is still requested under the shared public user name,
			// without a password.
			sendUserName = "publicuser";
		}
		
		// Plain HTTP like the all-cars request, since no password is sent.
		App.getInstance().setisHttps(false);
		String sendLat = "0";
		String sendLon = "0";
		String sendCity = "";
		// 发到后台时以用户搜索位置为优先使用位置信息
		if (User.getInstance().getSearchLat() != 0 
				&& User.getInstance().getSearchLong() != 0) {
			// The searched position wins whenever both search coordinates are non-zero, whatever
			// getShowMyAddr says, and the device position is the fallback; doGetAllCar picks by
			// getShowMyAddr instead.
			sendLat = Integer.toString(User.getInstance().getSearchLat());
			sendLon = Integer.toString(User.getInstance().getSearchLong());
			sendCity = User.getInstance().getSearchCity();
		} else if (User.getInstance().getLatitude() != 0
				&& User.getInstance().getLontitude() != 0) {
			sendLat = Integer.toString(User.getInstance().getLatitude());
			sendLon = Integer.toString(User.getInstance().getLontitude());
			sendCity = User.getInstance().getCity();
		}
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(
				mBaseActivity, 
				new String[] { 
						"20", 
						sendUserName, 
						sendLat,
						sendLon,
						sendCity,
						Integer.toString(SendIndex.getGPSFence++)
				},
				new String[] { 
						"command_id",
						"username",
						"latitude",
						"longitude",
						"city",
						"index" 
				},
				"api/app/get_gps_fencing"
		);
		if (SendIndex.getGPSFence == Integer.MAX_VALUE)
		{
			SendIndex.getGPSFence = 0;
			ReceiveIndex.getGPSFence = 0;
		}
	}				

	/**
	 * 获取结束预约的信息
	 */
	public void doCancelOrderInfo() {
		// Sent by onCommandSuccessGetMyCarOrderInfo when a poll reports use_type "0". It reads the
		// user's own car id, and its reply ("34") goes to onCommandSuccessCancelCar.
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(
				mBaseActivity, 
				new String[] {
						"34", 
						User.getInstance().getUserName(),
						User.getInstance().getPassword(),
						Cars.getInstance().getMyCar().carId,
						Integer.toString(SendIndex.cancelOrderInfo++)
				},
				new String[] {
						"command_id",
						"username",
						"password",
						"car_id",
						"index"
				},
				"api/rent/cancle_order_info");
		if (SendIndex.cancelOrderInfo == Integer.MAX_VALUE)
		{
			SendIndex.cancelOrderInfo = 0;
			ReceiveIndex.cancelOrderInfo = 0;
		}
	}

	/**
	 * 获取还车后的行驶信息
	 */
	public void doReturnCarInfo()
	{
		// Sent by onCommandSuccessGetMyCarDriveInfo when a poll reports use_type "0". It reads the
		// user's own car id, and its reply ("35") goes to onCommandSuccessReturnCar.
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(
				mBaseActivity, 
				new String[] {
						"35", 
						User.getInstance().getUserName(),
						User.getInstance().getPassword(),
						Cars.getInstance().getMyCar().carId,
						Integer.toString(SendIndex.returnCarInfo++)
				},
				new String[] {
						"command_id",
						"username",
						"password",
						"car_id",
						"index"
				},
				"api/rent/return_car_info");
		if (SendIndex.returnCarInfo == Integer.MAX_VALUE)
		{
			SendIndex.returnCarInfo = 0;
			ReceiveIndex.returnCarInfo = 0;
		}
	}
	
	/**
	 * Http连接错误处理方法
	 * @param cmdID 错误的Http指令Id
	 * @param content 错误信息
	 */
	@Override
	public void onHTTPConnectError(String cmdID, String content) {
		// Hides progress and, for the car-changing ids listed in judgeIsCarOperation, stops the
		// confirmed-command timer. The error text is toasted and the notice bar shows a network
		// message for every id.
		LogUtil.i(this, "onHTTPConnectError Rent id " + cmdID + "  " + content);

		ProgressUtil.hideProgress();
		if (judgeIsCarOperation(cmdID)) {
			mSureOrderOrDrive.stop();
		}

		mBaseActivity.makeToast(content);
		MainActivity.getInstance().setNotifyMsgBar("网络不给力");
	}

	/**
	 * 根据命令Id执行命令成功后的操作
	 */
	@Override
	public void onCommandSuccess(String cmdID, int resInt, Map<String, String> map) {
		LogUtil.i(this, "onCommandSuccess Rent id " + cmdID + "  " + map);

		try {
			// Ids "19" and "23" are the background polls, so their replies leave a visible
			// progress indicator alone.
			if (!cmdID.equals("19") && !cmdID.equals("23"))
			    ProgressUtil.hideProgress();

			// 通过反射调用命令对应的处理方法
			Method method = this.getClass().getMethod(mFunMap.get(cmdID),String.class, Map.class);  
			method.invoke(this, cmdID,map);
		} 
		catch (Exception e) {
			// Failures are written to the log file with the id, the reply map and the mapped
			// handler name before the user sees a generic failure toast.
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			FileWriterUtil.appendLog("onCommandSuccess Exception mFunMap " + mFunMap.get(cmdID));
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
			mBaseActivity.makeToast("获取车辆信息失败,请重试!");
		} 

		//刷新界面
		if (mBaseActivity != null)
		{
			// The registration status is refreshed after every dispatch, including one that threw.
			MainActivity.getInstance().refreshRegStatus();
		}
	}

	/**
	 * Stops the drive-info, order-info and glint timers together. Called before reserve, cancel
	 * and rent requests and on a result-31 return.
	 */
	void stopTimeHandler() {
		mGetCarOrderInfoHandler.stop();
		mGetCarDriveInfoHandler.stop();
		mGlintCarHandler.stop();
	}
	
	// 获取我的车信息解析类
	public void onCommandSuccessGetMyCar(String cmdID, Map<String, String> map) {
		// Parses the reply as the user's own car and refreshes its panel; the click flag is
		// released even when parsing throws.
		try {
			ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map);
			MainActivity.getInstance().doRefreshMyCar();
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
		App.getInstance().setclicked(false);
	}
	
	// 二维码扫描
	public void onCommandSuccessFindScanCar(String cmdID, Map<String, String> map) {
		try {
			// Scan replies take the MY_CAR path, where setCarInfo sees command_id "30" and adds
			// the car to the list and marks it as scanned instead of making it the user's car.
			ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map);
			MainActivity.getInstance().refreshQRScanResult();
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
		
		App.getInstance().setclicked(false);
	}
	
	/**
	 * 获取周围车数据的方法
	 */
	public void onCommandSuccessGetAllCar(String cmdID, Map<String, String> map) {
		// Help phone and entity name are copied into static App fields whenever present, before
		// the find/refresh split, so both branches keep them current.
		try {
			// 获取后台服务器分配信息，并保存起来
			String phone = map.get("phone");
			if (phone != null) {
				App.HelpPhone = phone;
			}

			if (map.containsKey("entityname")) {
				String entityName = map.get("entityname");
				if (entityName != null) {
					App.HelpEntityName = entityName;
				}
			}

			// 找车的分支
			if (isFindcar) {
				// A find reply is handled entirely by onCommandSuccessFindCar. isFindcar is
				// cleared afterwards, and the early return skips the click release at the end,
				// which the find handler performs itself.
				onCommandSuccessFindCar(cmdID, map);
				isFindcar = false;
				return;
			} else {
				// 如果不是找车的指令则需要刷新地图、周围车以及界面上显示的车辆信息
				mCarNum = Integer.valueOf(map.get("total_num"));
				// The list is cleared only when App requests it, and the request is consumed at
				// once, so later pages of the same fetch are added without clearing.
				if (App.getInstance().getisClearcarInfoList()) {
					Cars.getInstance().clearAll();
					mfindCarIndex = 0;
					App.getInstance().setisClearcarInfoList(false);
				}
				// 车辆总数超过已请求数量时继续分批请求
				if (mCarNum > mCarAskNum) {
					// More cars than requested: the next page starts just after the current end,
					// and the end grows by 100 or stops at total_num. Example: total 150 with end
					// 100 gives 101..150.
					mCarFrom = mCarAskNum + 1;
					if (mCarNum > (mCarAskNum + 100)) {
						mCarAskNum = mCarAskNum + 100;
					} else {
						mCarAskNum = mCarNum;
					}
					// The next page is requested before this page's cars are stored; every page is
					// added to Cars by setCarInfo.
					doGetAllCar();
				}

				// The stale check in ctrlCarInfo decides whether this page is stored; the map span
				// and surrounding markers are refreshed either way.
				ctrlCarInfo(cmdID, CarResponseType.ALL_CAR, map);
				// 查看车辆详情时，车辆信息定位事件
				App.getInstance().setisPopCarInfo(true);
				// 根据周围车辆的经纬度调整地图的显示范围
				MainActivity.getInstance().doGetMapSpan();
				// 刷新地图上的周边车辆
				MainActivity.getInstance().doRefreshArroundCar();
			}

		} 
		catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
		App.getInstance().setclicked(false);
	}

	/**
	 * 查找车
	 */
	public void onCommandSuccessFindCar(String cmdID, Map<String, String> map) {
		try {
			// Starts from an empty list and cursor, so only this reply's cars are searched. A
			// stale or malformed reply makes ctrlCarInfo return false and the search ends quietly.
			Cars.getInstance().clearAll();
			mfindCarIndex = 0;
			if (!ctrlCarInfo(cmdID, CarResponseType.ALL_CAR, map)) {
				App.getInstance().setclicked(false);
				return;
			}
			
			// An empty list and a list with no car of status "0" both end the same way: a
			// not-found toast and the free state.
			if (Cars.getInstance().getNum() == 0) {
				mBaseActivity.makeToast("没找到可用车辆");
				RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
				App.getInstance().setclicked(false);
				return;
			}			
			// Set when at least one car has status "0"; the loop keeps going over the rest of the
			// list.
			int flag = 0;
			for(Cars.CarInfo aCar : Cars.getInstance().getCarList()) {
				if (aCar.carStatus.equals("0")) {
					flag = 1;
				}
			}

			if (flag == 0)
			{
				mBaseActivity.makeToast("没找到可用车辆");
				RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
				App.getInstance().setclicked(false);
				return;
			}
			mBaseActivity.makeToast("找车成功");
			// After sorting, the cursor stops at the first free car, which is located on the map
			// and then skipped, so doFindNextCar continues with the next free one.
			sortCarListByDis(true);
			mfindCarIndex = 0;
			while (mfindCarIndex < Cars.getInstance().getNum())
			{
				if (Cars.getInstance().getCarList().get(mfindCarIndex).carStatus.equals("0"))
				{
					break;
				}
				mfindCarIndex++;
			}
			if (mfindCarIndex < Cars.getInstance().getNum())
			{
				MainActivity.getInstance().doLocateFindCar(mfindCarIndex);
				mfindCarIndex++;
			}
		} 
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
		App.getInstance().setclicked(false);
	}	
	
	/**
	 * 锁车处理的方法
	 */
	public void onCommandSuccessLockCar(String cmdID, Map<String, String> map) {
		try {
			// Only a fresh reply counts as a lock: it stops the command timer and sets lock button
			// 2, which setCarInfo and the drive poll also choose for work_status "34". A stale
			// reply changes nothing and leaves the timer running.
			if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
			{
				mBaseActivity.makeToast("锁车成功");
				mSureOrderOrDrive.stop();
				MainActivity.getInstance().changeLockButton(2);
				MainActivity.getInstance().doRefreshMyCar();
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
	}

	/**
	 * 解锁车
	 */
	public void onCommandSuccessUnlockCar(String cmdID, Map<String, String> map) {
		try {
			// Mirror of the lock handler: a fresh reply sets lock button 1, the value chosen
			// elsewhere for work_status "33", and stops the command timer.
			if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
			{
				mBaseActivity.makeToast("解锁成功");
				MainActivity.getInstance().changeLockButton(1);
				mSureOrderOrDrive.stop();
				MainActivity.getInstance().doRefreshMyCar();
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
	}	
	/**
	 * 预约车辆处理的方法
	 */
	public void onCommandSuccessOrderCar(String cmdID, Map<String, String> map) {
		try {
			// A fresh reply confirms the reservation, stops the command timer and refreshes the
			// user's car; the order poll is not started here.
			if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
			{
				mBaseActivity.makeToast("预约成功");
				mSureOrderOrDrive.stop();
				MainActivity.getInstance().doRefreshMyCar();
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
	}

	/**
	 * 租车处理的方法
	 */
	public void onCommandSuccessDriveCar(String cmdID, Map<String, String> map) {
		try {
			if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
			{
				// On a fresh reply the map markers are removed and the notice bar switches to
				// driving.
				MainActivity.getInstance().removeAllMarker();
				mBaseActivity.makeToast("可以开车了");
				MainActivity.getInstance().setNotifyMsgBar("开车中...注意安全哦~");
				mSureOrderOrDrive.stop();
				
				// A 240000 ms all-cars timer is built and stopped straight away; it is kept in
				// timerHandlerALLCar for onCommandSuccessReturnCar to start.
				timerHandlerALLCar = TimerFactory
						.getTimerHandlerNormal(
								Constant.OrderCommand.DO_GET_ALL_CAR,
								240000, 
								Constant.HTTP_SEND_TIME_MAX_FREQ,
								mBaseActivity);
			    timerHandlerALLCar.stop();
				
				MainActivity.getInstance().showGuid();
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
	}

	/**
	 * 取消预约车辆处理的方法
	 */
	public void onCommandSuccessCancelCar(String cmdID, Map<String, String> map) {
		try {
			// Result 30 takes the short path: balance and message only, shown in the
			// exception-style dialog. Any other result stores reservation time, cost and points on
			// the user's car; id "34", the follow-up from order polling, titles its dialog with
			// the server message, any other id with a fixed success title.
			int res = Integer.parseInt(map.get("result"));
			// The order poll is stopped for every parsed result, before the branches; a missing or
			// non-numeric result throws first and leaves it running.
			getGetCarOrderInfoHandler().stop();
			if (res == 30)
			{
				String strLeftMoney = properData(map.get("left_money"));
				String strMsg = map.get("message");
				User.getInstance().setLeftMoney(strLeftMoney);

				if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
				{
					showPromptExceptionDialog(Constant.OrderCommand.DO_ORDER_CAR_CANCEL, "取消预约成功", strMsg, strLeftMoney);
					MainActivity.getInstance().setNotifyMsgBar("取消预约成功~");
					mSureOrderOrDrive.stop();
				}
			}
			else
			{	
				// Follow-up reply after the server ended the reservation on its own; it returns
				// early so the fixed-title branch below does not run too.
				if (cmdID.equals("34")) {
					String strOrderTime = properData(map.get("order_time")); 
					String strOrderStartTime = properData(map.get("order_start_time")); 
					String strOrderEndTime = properData(map.get("order_end_time")); 
					String strOrderCost = properData(map.get("order_cost")); 
					String strOrderPoint= properData(map.get("order_point")); 
					String strLeftMoney = properData(map.get("left_money")); 
					User.getInstance().setLeftMoney(strLeftMoney);
					Cars.getInstance().setOrderCost( Cars.getInstance().getMyCar(), 
							strOrderTime, strOrderStartTime, strOrderEndTime, strOrderCost, strOrderPoint );
					if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
					{
						showPromptDialog(Constant.OrderCommand.DO_ORDER_CAR_CANCEL, map.get("message"), 
								strOrderTime, strOrderCost, null, null, null, strLeftMoney,null,null,null);
						MainActivity.getInstance().setNotifyMsgBar(map.get("message"));
						mSureOrderOrDrive.stop();
					}
					return;
				}
				
				// Direct cancel reply: the same fields are stored, but the dialog title and notice
				// use fixed texts.
				String strOrderTime = properData(map.get("order_time")); 
				String strOrderStartTime = properData(map.get("order_start_time")); 
				String strOrderEndTime = properData(map.get("order_end_time")); 
				String strOrderCost= properData(map.get("order_cost")); 
				String strOrderPoint = properData(map.get("order_point")); 
				String strLeftMoney = properData(map.get("left_money")); 
				User.getInstance().setLeftMoney(strLeftMoney);
				Cars.getInstance().setOrderCost( Cars.getInstance().getMyCar(), 
						strOrderTime, strOrderStartTime, strOrderEndTime, strOrderCost, strOrderPoint );
				if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
				{
					showPromptDialog(Constant.OrderCommand.DO_ORDER_CAR_CANCEL, "取消预约成功", 
							strOrderTime, strOrderCost, null, null, null, strLeftMoney,null,null,null);
					MainActivity.getInstance().setNotifyMsgBar("取消预约成功~");
					mSureOrderOrDrive.stop();
				}
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}

   }

	/**
	 * 还车处理的方法
	 */
	public void onCommandSuccessReturnCar(String cmdID, Map<String, String> map) {
		try {
			// Result 31 takes the short path: balance and message in the exception dialog, ride
			// tab closed, all-cars timer started, command timer and all polling stopped, and
			// surrounding cars shown again. Any other result stores the full order and ride
			// breakdown and shows the detail dialog.
			int res = Integer.parseInt(map.get("result"));
			if (res == 31)
			{
				String strLeftMoney = properData(map.get("left_money"));
				String strMsg = map.get("message");
				User.getInstance().setLeftMoney(strLeftMoney);
				
				if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
				{
					showPromptExceptionDialog(Constant.OrderCommand.DO_ORDER_CAR_CANCEL, "还车成功", strMsg, strLeftMoney);
					MainActivity.getInstance().refreshCarDriveTab(false);
					MainActivity.getInstance().setNotifyMsgBar("开门请当心，下车请走好~下次再来哦~");
					timerHandlerALLCar.start();
					mSureOrderOrDrive.stop();
		            stopTimeHandler();
					MainActivity.getInstance().setArroundCar(true);
				}
				
			}
			else
			{				
				// Follow-up reply ("35") after a poll found the ride ended; it uses the server
				// message as title and also stops the drive poll, then returns so the block below
				// is skipped.
				if (cmdID.equals("35")) {
					String strOrderTime = properData(map.get("order_time")); 
					String strOrderStartTime = properData(map.get("order_start_time")); 
					String strOrderEndTime = properData(map.get("order_end_time")); 
					String strOrderCost = properData(map.get("order_cost")); 
					String strOrderPoint = properData(map.get("order_point")); 
					String strDriveTime = properData(map.get("drive_time")); 
					String strDriveStartTime = properData(map.get("drive_start_time")); 
					String strDriveEndTime = properData(map.get("drive_end_time")); 
					String strDriveCost = properData(map.get("drive_cost")); 
					String strDrivePoint = properData(map.get("drive_point")); 
					String strLeftMoney = properData(map.get("left_money")); 
					String strDriveMile = properData(map.get("current_mile"));
					String strSpeedMax = properData(map.get("speedmax"));
					String strSpeedAvg = properData(map.get("speedavg"));
					String strBonus = properData(map.get("bonus")); 
					String strFine = properData(map.get("fine")); 
					String strPayCost = properData(map.get("pay_cost")); 
					
					User.getInstance().setLeftMoney(strLeftMoney);
					Cars.getInstance().setOrderCost( Cars.getInstance().getMyCar(), 
							strOrderTime, strOrderStartTime, strOrderEndTime, strOrderCost, strOrderPoint );
					Cars.getInstance().setDriveCost( Cars.getInstance().getMyCar(), 
							strDriveTime, strDriveStartTime, strDriveEndTime, strDriveCost, strDrivePoint, 
							strSpeedMax, strSpeedAvg);
					if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
					{
						// The balance is written again after ctrlCarInfo has accepted the reply,
						// before the dialog shows it.
						User.getInstance().setLeftMoney(strLeftMoney);
						
						showPromptDialog(Constant.OrderCommand.DO_RETURN_CAR, map.get("message"),
								strOrderTime, strOrderCost, 
								strDriveMile, strDriveTime, strDriveCost, strLeftMoney, strBonus, strFine, strPayCost);
						MainActivity.getInstance().refreshCarDriveTab(false);
						MainActivity.getInstance().setNotifyMsgBar(map.get("message"));
						getGetCarDriveInfoHandler().stop();
						mSureOrderOrDrive.stop();
					}
					return;
				}
				
				// Direct return reply ("16"): same fields, fixed title and farewell notice; the
				// drive poll is left to stopTimeHandler elsewhere.
				String strOrderTime = properData(map.get("order_time")); 
				String strOrderStartTime = properData(map.get("order_start_time")); 
				String strOrderEndTime = properData(map.get("order_end_time")); 
				String strOrderCost = properData(map.get("order_cost")); 
				String strOrderPoint= properData(map.get("order_point")); 
				String strDriveTime = properData(map.get("drive_time")); 
				String strDriveStartTime = properData(map.get("drive_start_time")); 
				String strDriveEndTime = properData(map.get("drive_end_time")); 
				String strDriveCost = properData(map.get("drive_cost")); 
				String strDrivePoint = properData(map.get("drive_point")); 
				String strLeftMoney = properData(map.get("left_money")); 
				String strDriveMile = properData(map.get("current_mile"));
				String strSpeedMax = properData(map.get("speedmax"));
				String strSpeedAvg = properData(map.get("speedavg"));
				String strBonus = properData(map.get("bonus")); 
				String strFine = properData(map.get("fine")); 
				String strPayCost = properData(map.get("pay_cost")); 

				
				User.getInstance().setLeftMoney(strLeftMoney);
				Cars.getInstance().setOrderCost( Cars.getInstance().getMyCar(), 
						strOrderTime, strOrderStartTime, strOrderEndTime, strOrderCost, strOrderPoint );
				Cars.getInstance().setDriveCost( Cars.getInstance().getMyCar(), 
						strDriveTime, strDriveStartTime, strDriveEndTime, strDriveCost, strDrivePoint, 
							strSpeedMax, strSpeedAvg);
				if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
				{
					User.getInstance().setLeftMoney(strLeftMoney);

					showPromptDialog(Constant.OrderCommand.DO_RETURN_CAR, "还车成功",
							strOrderTime, strOrderCost, 
							strDriveMile, strDriveTime, strDriveCost, strLeftMoney, strBonus, strFine, strPayCost);
					MainActivity.getInstance().refreshCarDriveTab(false);
					MainActivity.getInstance().setNotifyMsgBar("开门请当心，下车请走好~下次再来哦~");
					mSureOrderOrDrive.stop();
				}
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}		
	}
	
	/**
	 * 实时骑行状态信息解析类
	 */
	@SuppressWarnings("unchecked")
	public void onCommandSuccessGetMyCarDriveInfo(String cmdID, Map<String, String> map) 
	{
		try {
			// A missing use_type throws on the comparison below and is only logged by the catch.
			String use_type = map.get("use_type");
			//用户已不在骑行状态 请求还车信息
			if (use_type.equals("0"))
			{
				doReturnCarInfo();
			}
			else
			{
				// No cars array: the car is released locally and the state goes to free.
				Object map_car = map.get("cars");
				if (map_car == null)
				{
					Cars.getInstance().setFree();
					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
				}
				else
				{		
					// Mileage, cost and drive time keep the values already stored on the riding
					// car when the reply omits them; speed falls back to "0".
					String strLeftMoney = map.get("left_money");
					Cars.CarInfo driveCar = Cars.getInstance().getDrive();
					String strCurMile = driveCar.carCurMile;
					String strCost = driveCar.carCost;					
					String strDriveTime = driveCar.carDriveTime;
					Boolean inFence = true;
					if (map.get("current_mile") != null)
						strCurMile = properData(map.get("current_mile"));
					if (map.get("cost") != null)
						strCost = properData(map.get("cost"));
					if (map.get("drive_time") != null)
						strDriveTime = properData(map.get("drive_time")); 
					
					String strSpeed = properData(map.get("speed")); 
					// Only the first car entry is read for voltage and lock state; work_status
					// "33" sets lock button 1, "34" sets 2, anything else leaves the button as is.
					ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) map_car;
					String strVoltage = arry.get(0).get("current_voltage");
					String work_status = arry.get(0).get("work_status");	
					if (work_status.equals("33")){
						MainActivity.getInstance().changeLockButton(1);
					}
					else if (work_status.equals("34"))
					{
						MainActivity.getInstance().changeLockButton(2);
					}
					// Anything but the exact string "false", including a missing field, counts as
					// inside the fence.
					if ( properData(map.get("in_fence")).equals("false")) {
						inFence = false;
					}

					// Drive figures, balance, fence flag and voltage are stored before the stale
					// check, so an out-of-order reply still updates them; only the tab refresh and
					// the fence warning wait for a fresh index.
					Cars.getInstance().setDriveInfo(Cars.getInstance().getMyCar(), strCurMile, strDriveTime, strSpeed, strCost);
					User.getInstance().setLeftMoney(strLeftMoney);
					User.getInstance().setInFence(inFence);
					Cars.getInstance().getMyCar().carVoltage = strVoltage;
					if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
					{
						MainActivity.getInstance().refreshCarDriveTab(true);
						User.getInstance().setInFence(inFence);
						if (!inFence) {
							MainActivity.getInstance().setNotifyMsgBar(
									mBaseActivity.getString(R.string.warning_close_fence));
						}
					}
				}
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
   }
	
	/**
	 * 预约车辆定时获取信息
	 */
	public void onCommandSuccessGetMyCarOrderInfo(String cmdID, Map<String, String> map) {		
		try {
			String use_type = map.get("use_type");
			//用户已不在预约状态 请求结束预约的信息
			if (use_type.equals("0"))
			{
				// The reservation has ended on the server side, so the summary is fetched and
				// arrives as "34".
				doCancelOrderInfo();
			}
			else
			{
				// No cars array: the car is released locally and the state goes to free.
				Object map_car = map.get("cars");
				if (map_car == null)
				{
					Cars.getInstance().setFree();
					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
				}
				else
				{
					String strLeftMoney = map.get("left_money");
					String strOrderTime = properData(map.get("order_time")); 
					String strOrderStartTime = properData(map.get("order_start_time"));
					String strOrderEndTime = properData(map.get("order_end_time")); 
					String strOrderCost = properData(map.get("order_cost")); 
					String strOrderPoint = properData(map.get("order_point")); 
					String strOrderTimeLeft = map.get("order_left_time");
					// An empty or missing order_left_time skips storing the reservation figures,
					// the balance and every notice.
					if (strOrderTimeLeft != null && !strOrderTimeLeft.equals(""))
					{
						Cars.getInstance().setOrderInfo(Cars.getInstance().getMyCar(),
								                        strOrderTime, strOrderStartTime, strOrderEndTime, strOrderTimeLeft,
														strOrderCost, strOrderPoint);
						User.getInstance().setLeftMoney(strLeftMoney);
						if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map)) 
						{
							// Parsed as a whole number matching the 60 boundary below. Example: 0
							// or less starts an automatic cancel, 45 shows the under-one-minute
							// warning, 600 shows the remaining time formatted by DateUtil.
							int timeleft = Integer.parseInt(strOrderTimeLeft);
							if (timeleft <= 0) 
							{
								MainActivity.getInstance().setNotifyMsgBar("预约时间已结束,已经自动取消预约");
								// The automatic cancel reuses the same command timer as a
								// confirmed cancel, replacing whatever mSureOrderOrDrive held
								// before.
								mSureOrderOrDrive = TimerFactory.getTimerHandlerCommandNormal(
										Constant.OrderCommand.DO_ORDER_CAR_CANCEL,
										Constant.HTTP_SEND_TIME_SPAN, 
										Constant.HTTP_SEND_PEROID_ARRAY,
										Constant.HTTP_SEND_TIME_FREQ,
										mBaseActivity);
								
								mSureOrderOrDrive.start();
							} else if (timeleft < 60) {
								MainActivity.getInstance().setNotifyMsgBar("预约剩余时间已不足1分钟，即将自动取消预约");
							} else {
								MainActivity.getInstance().setNotifyMsgBar(
										"预约剩余时间：" + DateUtil.getTimeMin(strOrderTimeLeft));
							}							
						}
					}
				}
			}			
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
   }
	
	/**
	 * 处理网络请求返回成功且为电子围栏数据的方法
	 */
	@SuppressWarnings("unchecked")
	public void onCommandSuccessGetGpsFence(String cmdID, Map<String, String> map) {
		try {
			// The first two gps_point entries' coordinates go to setGpsFence; with fewer than two
			// entries, or no gps_point field, the method returns and the parks below are not read
			// either.
			Object map_gps = map.get("gps_point");
			if (map_gps != null) {
				ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) map_gps;
				if (arry != null && arry.size() >= 2) {
					int lat1 = 0, long1 = 0, lat2 = 0, long2 = 0;
					// A parse failure stores all four coordinates as 0, and the refresh still runs
					// with them.
					try {
					lat1 = Integer.parseInt(arry.get(0).get("latitude"));
					long1 = Integer.parseInt(arry.get(0).get("longitude"));
					lat2 = Integer.parseInt(arry.get(1).get("latitude"));
					long2 = Integer.parseInt(arry.get(1).get("longitude"));
					FileWriterUtil.appendLog("the current lat1: " +
							lat1 + " long1: " + long1 + " lat2: " + lat2 + " long2: " + long2 + '\n');
					} catch (Exception e) {
						FileWriterUtil.appendError(e);
						lat1 = 0;
						long1 = 0;
						lat2 = 0;
						long2 = 0;
					}
					Cars.getInstance().setGpsFence(lat1, long1, lat2, long2);
					MainActivity.getInstance().doRefreshGpsFence();			
				} else {
					return;
				}				
			} else {
				return;
			}
			
			// The park list is cleared and rebuilt only when the reply has park entries; an empty
			// or missing list keeps the previous parks.
			Object map_park = map.get("parks");
			if (map_park != null) {
				ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) map_park;
				if (arry.size() != 0) {
					try {						
						Cars.getInstance().clearParks();
						for(int i = 0; i < arry.size(); i++){
							String lat = arry.get(i).get("latitude"); 
							String lng = arry.get(i).get("longitude");
							String radius = arry.get(i).get("park_radius");						
							// Entries missing latitude, longitude or radius are skipped. A value
							// that fails to parse stops the loop with the earlier parks already
							// added and skips the refresh.
							if(lat != null && lng != null && 
									!lat.equals("") && !lng.equals("") && 
									radius != null && !radius.equals("")){
								Cars.getInstance().addParks(Integer.parseInt(lat), Integer.parseInt(lng), 
									Integer.parseInt(radius));
							}
						}
						MainActivity.getInstance().doRefreshParks();
					} catch (Exception e) {
						FileWriterUtil.appendError(e);
					}
				}
			}
		}
		catch (Exception e){
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);			
		}
   }
	
	/**
	 * 命令执行失败处理方法
	 * @param cmdID 命令Id
	 */
	@Override
	public void onCommandFail(String reason, String cmdID, int resInt, Map<String, String> map) {
		LogUtil.i(this, "onCommandFail Rent id " + cmdID + "  " + map);
		
		// The click flag is released first, so every failure path below leaves it cleared.
		App.getInstance().setclicked(false);
		// The server still sends a result value on failure; a missing or non-numeric one throws,
		// is logged, and none of the branches run.
		try {
			// 后台返回失败的情况下，同样返回了result结果值
			int res = Integer.parseInt(map.get("result"));
			// Car operation with result 32: stop the command timer, toast the reason and hide
			// progress, without touching car state.
			if(judgeIsCarOperation(cmdID) && res == 32)
			{
				mSureOrderOrDrive.stop();
				mBaseActivity.makeToast(reason);
				ProgressUtil.hideProgress();
				return;
			}
			else if (cmdID.equals("16") && resInt == 38) {
				// Return ("16") with resInt 38: toast the server message, set outpark to "1", stop
				// the current timer and ask again with reason as the prompt, so confirming resends
				// the return carrying that value.
				ProgressUtil.hideProgress();
				mBaseActivity.makeToast(map.get("message"));

				outpark = "1";
				mSureOrderOrDrive.stop();

				showMakeSureDialog(Constant.OrderCommand.DO_RETURN_CAR, reason);
				
				return;
			}
			else
			{
				// Other failures go through ctrlCarInfo first, so a stale reply changes nothing
				// and shows nothing. For a car operation, results in judgeIsCarOperationDoing
				// return at once, leaving the timer running and progress shown; other results stop
				// the timer and toast the reason.
				if (ctrlCarInfo(cmdID, CarResponseType.MY_CAR, map))
				{					
					if (judgeIsCarOperation(cmdID) && judgeIsCarOperationDoing(res))
					{
						return;
					}
					else if (judgeIsCarOperation(cmdID) && !judgeIsCarOperationDoing(res))
					{
						mSureOrderOrDrive.stop();
						mBaseActivity.makeToast(reason);
					}
					else if (judgeIsCarOperation(cmdID) && judgeIsCarOperationDoing(res) && mSureOrderOrDrive.isLast())
					{
						mBaseActivity.makeToast("处理未完成,请稍后重试");
					}
					else if (cmdID.equals("19") && res == 23)
					{
						// A ride poll ("19") with result 23 returns without a toast, leaving
						// progress and refresh alone.
						return;
					}
					else
					{
						mBaseActivity.makeToast(reason);
					}	

					// Reached by the branches that did not return; the registration refresh below
					// runs for a stale reply as well.
					ProgressUtil.hideProgress();
				}
				// 刷新界面
				if (mBaseActivity != null) {
					MainActivity.getInstance().refreshRegStatus();
				}
			}
		} 
		catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandFail Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandFail Exception " + cmdID + "  " + e);			
		}
	}

	/**
	 * 确认操作的提示框
	 * 
	 * @param orderCommand
	 *            命令ID
	 * @param message
	 *            命令消息
	 */
	protected void showMakeSureDialog(
			final Constant.OrderCommand orderCommand, String message) {
		
		// While App reports a tap in progress, no dialog is shown and the click flag is set
		// instead.
		if (App.getInstance().getONTAP_OR_NOT()) {
			App.getInstance().setclicked(true);
			return;
		}
		// Marks a dialog as open; the confirm button, the cancel button and the back key each
		// clear this flag and the click flag.
		App.getInstance().setPOP_OR_NOT(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
		builder.setMessage(message);
		builder.setTitle("提示");
		// Not cancelable by touch, so only the two buttons or the back key handler close it.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.affirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						ProgressUtil.showProgressWithTime(mBaseActivity);
						// A find confirmation fetches the car list directly. Every other command
						// starts a TimerFactory command timer with the span, period array and
						// frequency constants, stored in mSureOrderOrDrive so the reply handlers
						// can stop it.
						if (orderCommand == Constant.OrderCommand.DO_FIND_CAR) {
							doGetAllCar();
						} else {
							mSureOrderOrDrive = TimerFactory
									.getTimerHandlerCommandNormal(orderCommand,
											Constant.HTTP_SEND_TIME_SPAN, 
											Constant.HTTP_SEND_PEROID_ARRAY,
											Constant.HTTP_SEND_TIME_FREQ,
											mBaseActivity);
							
							mSureOrderOrDrive.start();
						}	
						App.getInstance().setPOP_OR_NOT(false);
						App.getInstance().setclicked(false);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Cancelling a find confirmation returns the state to free; other cancels
						// only clear the flags.
						if (orderCommand == Constant.OrderCommand.DO_FIND_CAR) {
							RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
						}
						App.getInstance().setPOP_OR_NOT(false);
						App.getInstance().setclicked(false);
						}
				});
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean falg = false;
				// The back key dismisses the dialog and consumes the event; any other key is
				// passed on unhandled.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					App.getInstance().setPOP_OR_NOT(false);
					App.getInstance().setclicked(false);
					falg = true;
				}
				return falg;
			}
		});
		builder.create().show();
	}

	/**
	 * Fills the rental summary layout and shows it as a non-cancelable dialog. DO_ORDER_CAR_CANCEL
	 * hides every ride row and shows reservation time, cost and balance; DO_RETURN_CAR shows every
	 * row and its OK button also opens the carexperience screen. Any other command builds the view
	 * but shows no dialog. Amounts get 元 and mileage 米 appended as plain text, and times go
	 * through DateUtil.getTime.
	 */
	protected void showPromptDialog(final Constant.OrderCommand orderCommand,
			String strInfo, String orderTime, String orderCost,
			String driveMile, String driveTime, String driveCost,
			String moneyLeft, String bonus, String fine, String paycost) {
		View view = LayoutInflater.from(mBaseActivity).inflate(
				R.layout.car_rental_detail, null);

		TextView title = (TextView) view.findViewById(R.id.tvDetailTitle);
		title.setText(strInfo);

		TextView tvDriveMileNum = (TextView) view
				.findViewById(R.id.tvRentalDistanceNum);
		TextView tvDriveTimeNum = (TextView) view
				.findViewById(R.id.tvRentalTimeNum);
		TextView tvDriveCostNum = (TextView) view
				.findViewById(R.id.tvRentalCostNum);
		TextView tvMoneyLeftNum = (TextView) view
				.findViewById(R.id.tvAccounntBalanceNum);
		TextView tvOrderTimeNum = (TextView) view
				.findViewById(R.id.tvOrderTimeNum);
		TextView tvOrderCostNum = (TextView) view
				.findViewById(R.id.tvOrderCostNum);
		TextView tvDriveMile = (TextView) view
				.findViewById(R.id.tvRentalDistance);
		TextView tvDriveCost = (TextView) view
				.findViewById(R.id.tvRental_cost);
		TextView tvDriveTime = (TextView) view
				.findViewById(R.id.tvRentalTime);
		TextView tvBonus = (TextView) view
				.findViewById(R.id.tvRentalBonus);
		TextView tvBonusNum = (TextView) view
				.findViewById(R.id.tvRentalBonusNum);
		TextView tvFine = (TextView) view
				.findViewById(R.id.tvRentalFine);
		TextView tvFineNum = (TextView) view
				.findViewById(R.id.tvRentalFineNum);
		TextView tvPayCost = (TextView) view
				.findViewById(R.id.tvPayCost);
		TextView tvPayCostNum = (TextView) view
				.findViewById(R.id.tvPayCostNum);
        
		if (orderCommand == Constant.OrderCommand.DO_ORDER_CAR_CANCEL) {
			tvDriveMileNum.setVisibility(View.GONE);
			tvDriveTimeNum.setVisibility(View.GONE);
			tvDriveCostNum.setVisibility(View.GONE);		
			tvDriveMile.setVisibility(View.GONE);
			tvDriveCost.setVisibility(View.GONE);
			tvDriveTime.setVisibility(View.GONE);
			tvBonus.setVisibility(View.GONE);
			tvFine.setVisibility(View.GONE);
			tvPayCost.setVisibility(View.GONE);
			tvBonusNum.setVisibility(View.GONE);
			tvFineNum.setVisibility(View.GONE);
			tvPayCostNum.setVisibility(View.GONE);
			tvOrderTimeNum.setText(DateUtil.getTime(orderTime));
			tvOrderCostNum.setText(orderCost + "元");
			tvMoneyLeftNum.setText(moneyLeft + "元");

			final AlertDialog alertDilog = (new AlertDialog.Builder(
					mBaseActivity)).create();
			alertDilog.setCancelable(false);
			alertDilog.setView(view, 0, 0, 0, 0); // 去掉白边

			alertDilog.show();
			Button buttonPositive = (Button) view
					.findViewById(R.id.btnPositive);

			buttonPositive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDilog.dismiss();
				}
			});
		} 
		else if (orderCommand == Constant.OrderCommand.DO_RETURN_CAR)
		{
			tvDriveMile.setVisibility(View.VISIBLE);
			tvDriveTime.setVisibility(View.VISIBLE);
			tvDriveCost.setVisibility(View.VISIBLE);
			tvDriveMileNum.setVisibility(View.VISIBLE);
			tvDriveTimeNum.setVisibility(View.VISIBLE);
			tvDriveCostNum.setVisibility(View.VISIBLE);
			tvBonus.setVisibility(View.VISIBLE);
			tvFine.setVisibility(View.VISIBLE);
			tvPayCost.setVisibility(View.VISIBLE);
			tvBonusNum.setVisibility(View.VISIBLE);
			tvFineNum.setVisibility(View.VISIBLE);
			tvPayCostNum.setVisibility(View.VISIBLE);				
			tvOrderTimeNum.setText(DateUtil.getTime(orderTime));
			tvOrderCostNum.setText(orderCost + "元");
			tvDriveMileNum.setText(driveMile + "米");
			tvDriveTimeNum.setText(DateUtil.getTime(driveTime));
			tvDriveCostNum.setText(driveCost + "元");
			tvMoneyLeftNum.setText(moneyLeft + "元");
			tvBonusNum.setText(bonus + "元");
			tvFineNum.setText(fine + "元");
			tvPayCostNum.setText(paycost + "元");

			final AlertDialog alertDilog = (new AlertDialog.Builder(
					mBaseActivity)).create();
			alertDilog.setCancelable(false);
			alertDilog.setView(view, 0, 0, 0, 0); // 去掉白边

			alertDilog.show();
			Button buttonPositive = (Button) view
					.findViewById(R.id.btnPositive);

			buttonPositive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alertDilog.dismiss();
					mBaseActivity.doActivity(R.layout.carexperience);
				}
			});
		}	
	}

	/**
	 * Shows a title, the server message and the balance with 元 appended; both command branches
	 * fill the same two fields, and for any other command they stay as laid out. Unlike
	 * showPromptDialog, setCancelable is never called, so the platform default leaves this dialog
	 * cancelable.
	 */
	protected void showPromptExceptionDialog(final Constant.OrderCommand orderCommand,
			String strInfo, String msg, String moneyLeft) {
		
		View view = LayoutInflater.from(mBaseActivity).inflate(
				R.layout.car_rental_exception, null);

		TextView title = (TextView) view.findViewById(R.id.tvDetailTitle);
		title.setText(strInfo);

		TextView tvExInfo = (TextView) view
				.findViewById(R.id.tvRentalExInfo);
		TextView tvMoneyLeftNum = (TextView) view
				.findViewById(R.id.tvAccounntBalanceNum);
        
		if (orderCommand == Constant.OrderCommand.DO_ORDER_CAR_CANCEL) {
			tvExInfo.setText(msg);
			tvMoneyLeftNum.setText(moneyLeft + "元");

		} else if (orderCommand == Constant.OrderCommand.DO_RETURN_CAR) {
			tvExInfo.setText(msg);
			tvMoneyLeftNum.setText(moneyLeft + "元");
		} 			

		final AlertDialog alertDilog = (new AlertDialog.Builder(
				mBaseActivity)).create();
		alertDilog.setView(view, 0, 0, 0, 0); // 去掉白边

		alertDilog.show();
		Button buttonPositive = (Button) view
				.findViewById(R.id.btnPositive);

		buttonPositive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				alertDilog.dismiss();
			}
		});
	}

	/**
	 * 设置车辆信息，丢弃过期的响应并切换租赁状态
	 * 
	 * @param cmdID
	 * @param car_response_type
	 * @param map
	 */
	private Boolean ctrlCarInfo(String cmdID,
			CarResponseType car_response_type, Map<String, String> map) 
	{
		// Returns false and changes nothing when use_type is missing, when use_type or index is
		// not an integer, or when the index is below the stored receive index for this command.
		// Otherwise it stores the cars, switches the state and returns true.
		String index = map.get("index");
		LogUtil.i(this, "onCommand cmd0  " + cmdID + "　" + car_response_type);
		String usetype = map.get("use_type");

		if (cmdID.equals("15")) {
			System.out.println("time is: " + System.currentTimeMillis() + " usetype is: " + usetype);
		}

		// A reply without use_type is treated as unusable, so callers skip their success toasts
		// and timer stops.
		if (usetype == null) {
			return false;
		} else {
			int iUseType = 0;
			int iIndex = 0;
			try {
				iUseType = Integer.parseInt(usetype);
				iIndex = Integer.parseInt(index);
			} catch (Exception e) {
				FileWriterUtil.appendError(e);
				FileWriterUtil.appendLog("onCommand Exception cmdid " + cmdID + "  " + map);
				return false;
			}

			// Stale check per command. Example: all-cars requests 5 and 6 are in flight and 6
			// answers first, so ReceiveIndex.getAllCar becomes 6 and the later reply 5 is dropped.
			// Ids "20", "34" and "35" have no branch here and are always accepted.
			if (cmdID.equals("25")) {
				if (iIndex < ReceiveIndex.getAllCar) {
					return false;
				}
				ReceiveIndex.getAllCar = iIndex;
			} else if (cmdID.equals("30")) {
				if (iIndex < ReceiveIndex.findScanCar) {
					return false;
				}
				ReceiveIndex.findScanCar = iIndex;
			} else if ( cmdID.equals("39")) {
				if (iIndex < ReceiveIndex.lockCar) {
					return false;
				}
				ReceiveIndex.lockCar = iIndex;				
			} else if ( cmdID.equals("40")) {
				if (iIndex < ReceiveIndex.unlockCar) {
					return false;
				}
				ReceiveIndex.unlockCar = iIndex;				
			} else if (cmdID.equals("14")) {
				if (iIndex < ReceiveIndex.orderCar) {
					return false;
				}
				ReceiveIndex.orderCar = iIndex;
			} else if (cmdID.equals("15")) {
				if (iIndex < ReceiveIndex.driveCar) {
					return false;
				}
				ReceiveIndex.driveCar = iIndex;
			} else if (cmdID.equals("17")) {
				if (iIndex < ReceiveIndex.orderCancelCar) {
					return false;
				}
				ReceiveIndex.orderCancelCar = iIndex;
			} else if (cmdID.equals("16")) {
				if (iIndex < ReceiveIndex.returnCar) {
					return false;
				}
				ReceiveIndex.returnCar = iIndex;
			} else if (cmdID.equals("18")) {
				if (iIndex < ReceiveIndex.getMyCar) {
					return false;
				}
				ReceiveIndex.getMyCar = iIndex;
			} else if (cmdID.equals("19")) {
				if (iIndex < ReceiveIndex.getRealTimeInfoCar) {
					return false;
				}
				ReceiveIndex.getRealTimeInfoCar = iIndex;
			} else if (cmdID.equals("23")) {
				if (iIndex < ReceiveIndex.getOrderInfo) {
					return false;
				}
				ReceiveIndex.getOrderInfo = iIndex;
			}

			// use_type 0 is free, 1 reserved, 2 riding; any other value stores nothing and changes
			// no state but still refreshes and returns true.
			switch (iUseType) {
			case 0:
				setCarInfo(car_response_type, Cars.CAR_STATUS.ON_FREE, map);
				Object map_car = map.get("cars");
				// && binds tighter than ||: the first branch runs when the reply has a non-empty
				// cars list, or for any id other than the polls "19" and "23". An empty poll reply
				// clears both the user's car and the focus.
				if (map_car != null
						&& !map_car.toString().trim().equals("") 
						&& !map_car.toString().trim().equals("[]")
						|| !cmdID.equals("19") && !cmdID.equals("23")) {
					// With a focused car: if the user still holds a car it is released and the
					// state goes free; otherwise the drive button is enabled only for a focused
					// car with status "0" and the state moves to find.
					if (Cars.getInstance().isFocus()) {
						if (Cars.getInstance().getMyCar() != null) {
							Cars.getInstance().setFree();
							RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
						} else {
							if (Cars.getInstance().getFocus().carStatus.equals("0")) {
								MainActivity.getInstance().setDriveButton(true);
							} else {
								MainActivity.getInstance().setDriveButton(false);
							}
							RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FIND);
						}
					} else {
						RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
					}
				} else {
					Cars.getInstance().setFree();
					Cars.getInstance().setFocus(null);
					RentContext.getInstance().changeState(Constant.ChangeStatus.TO_FREE);
				}
				break;
			case 1:
				setCarInfo(car_response_type, Cars.CAR_STATUS.ON_ORDER, map);
				RentContext.getInstance().changeState(Constant.ChangeStatus.TO_ORDER);

				// 获取我的车信息
				if (cmdID.equals("25")) {
					doGetMyCar();
				}
				break;
			case 2:
				setCarInfo(car_response_type, Cars.CAR_STATUS.ON_DRIVE, map);
				RentContext.getInstance().changeState(Constant.ChangeStatus.TO_DRIVE);

				// 获取我的车信息
				if (cmdID.equals("25")) {
					doGetMyCar();
				}
				break;
			}

			// Every accepted reply refreshes the user's car panel, whichever state was chosen.
			MainActivity.getInstance().doRefreshMyCar();
			return true;
		}
	}

	/**
	 * 解析车辆信息
	 * 
	 * @param car_response_type
	 * @param car_status
	 * @param map
	 */
	@SuppressWarnings("unchecked")
	private void setCarInfo(CarResponseType car_response_type,
			Cars.CAR_STATUS car_status, Map<String, String> map) {
		// No cars field: the car is released locally and nothing is stored.
		Object map_car = map.get("cars");
		if (map_car == null) {
			Cars.getInstance().setFree();
			return;
		}

		ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) map_car;
		// Declared outside the loop, so an entry without a "type" key keeps the previous entry's
		// type, or "0" for the first entry.
		String type = "0";
		for (int s = 0; s < arry.size(); s++) {
			String carId = arry.get(s).get("car_id");
			
			if (arry.get(s).containsKey("type"))
				type = arry.get(s).get("type");
			
			String carNumber = arry.get(s).get("car_number");
			String carLeftMile = arry.get(s).get("left_mile");
			String carStatus = arry.get(s).get("work_status");
			// A missing coordinate stays 0; a non-numeric one throws out of setCarInfo and reaches
			// the caller's catch.
			int latitude = 0;
			int longtitude = 0;
			if (arry.get(s).get("latitude") != null)
				latitude = Integer.parseInt(arry.get(s).get("latitude"));
			if (arry.get(s).get("longitude") != null)
				longtitude = Integer.parseInt(arry.get(s).get("longitude"));
			
			String fee = arry.get(s).get("fee");
			String maxspeed = arry.get(s).get("maxspeed");
			String capacity =arry.get(s).get("capacity");
			// 计算其到用户选择地点的距离（单位：米）
			double dbDis;
			// Coordinates are stored as integers and divided by 1e6 to give degrees for LatLng,
			// e.g. 39915000 becomes 39.915. The reference point is the searched position when not
			// showing my address, else the device position.
			if (!User.getInstance().getShowMyAddr()) {
				dbDis = DistanceUtil.getDistance(
						new LatLng(latitude / 1e6, longtitude / 1e6), new LatLng(User
								.getInstance().getSearchLat() / 1e6, User
								.getInstance().getSearchLong() / 1e6));
			} else {
				dbDis = DistanceUtil.getDistance(
						new LatLng(latitude / 1e6, longtitude / 1e6), new LatLng(User
								.getInstance().getLatitude() / 1e6, User
								.getInstance().getLontitude() / 1e6));
			}
			switch (car_response_type) {
			case MY_CAR:
				// command_id is read from the reply map, not from the cmdID argument, so a reply
				// without it throws here.
				if (map.get("command_id").equals("30")) {
					Cars.getInstance().addCar( carId, 
							                   type, carNumber, latitude, longtitude,  
							                   carLeftMile, carStatus, dbDis, 
							                   fee, maxspeed, capacity);
					Cars.getInstance().setScanCar( carId, 
							                       type, carNumber, latitude, longtitude,  
							                       carLeftMile, carStatus, dbDis, 
							                       fee, maxspeed, capacity );
				} else {
					Cars.getInstance().setMyCar( carId, 
							                     type, carNumber, latitude, longtitude,  
							                     carLeftMile, carStatus, dbDis, 
							                     car_status, fee, maxspeed, capacity);
					// Work status "33" sets lock button 1 and "34" sets 2; other statuses leave
					// the button as is.
					if (carStatus.equals("33"))
					{
						MainActivity.getInstance().changeLockButton(1);
					}
					else if (carStatus.equals("34"))
					{
						MainActivity.getInstance().changeLockButton(2);
					}
					// A return reply also records the car as the returned car, with the status
					// chosen by ctrlCarInfo.
					if (map.get("command_id").equals("16")) {
						Cars.getInstance().setReturnCar( carId, 
								                         type, carNumber, latitude, longtitude,  
								                         carLeftMile, carStatus, dbDis, 
								                         car_status );
					}
				}
				break;
			case ALL_CAR:
				{
					
					// Every car in the reply is added; whether earlier cars remain depends on the
					// callers clearing the list first.
					Cars.getInstance().addCar(carId, 
							                  type, carNumber, latitude, longtitude,  
							                  carLeftMile, carStatus, dbDis, 
							                  fee, maxspeed, capacity);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * True only for the ids whose replies settle a confirmed command: return, cancel, reserve,
	 * rent, lock and unlock ("16", "17", "14", "15", "39", "40"). onHTTPConnectError and
	 * onCommandFail use it to decide whether to stop mSureOrderOrDrive.
	 */
	private Boolean judgeIsCarOperation(String cmdID) 
	{ 
		if (cmdID.equals("16")
				|| cmdID.equals("17")
				|| cmdID.equals("14")
				|| cmdID.equals("15") 
				|| cmdID.equals("39")
				|| cmdID.equals("40")) 
		{
         return true;
	    }
		else
         return false;
	}
	
	/**
	 * Results 15, 24, 18, 21, 33 and 35 are treated by onCommandFail as still in progress for a
	 * car operation; for these it returns without stopping the command timer or hiding progress.
	 */
	private Boolean judgeIsCarOperationDoing(int res) 
	{ 
		if (res == 15 || res == 24 || res == 18 || res == 21 || res == 33 || res == 35) 
		{
         return true;
	    }
		else
         return false;
	}

	/**
	 * 判断指令是否存在
	 * @param cmdID
	 * @return 存在返回true不存在false
	 */
	@Override
	public Boolean commandCorrect(String cmdID) {
		
		// Accepts exactly the ids registered in initFunMap; an id with no handler name is
		// rejected.
		if(mFunMap.get(cmdID)!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * End of the next all-cars page, sent as "to"; onCommandSuccessGetAllCar raises it in steps of
	 * at most 100, and doFindCar resets it to 100.
	 */
	public int getCarAskNum() {
		return mCarAskNum;
	}
	
	/**
	 * Changes only the end of the next page; mCarFrom is left as it is, so the caller keeps the
	 * two consistent.
	 */
	public void setCarAskNum(int carAskNum) {
		mCarAskNum = carAskNum;
	}
}
