/*
 * Drives the main screen's rental flow through its UI. Each test places the phone, logs in and
 * finds a car, then orders, drives, cancels or returns it. Along the way it advances the clock and
 * checks the bottom bar's displayed child, toasts and the summary dialogs. The helpers build on
 * each other: findCar feeds order and drive, which leave the flipper on child 2 or 3. confirm taps
 * the latest alert dialog once its question matches, and shown waits for the newest showing dialog
 * that holds a given view. Tests also read the RentCommand, Cars and User singletons, which the
 * activity changes as replies arrive.
 */
package cn.galvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.galvomex.JobTest;
import cn.galvomex.app.command.RentCommand;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;
import cn.galvomex.timerHandler.TimerFactory;
import cn.galvomex.timerHandler.TimerHandlerBase;
import cn.galvomex.timerHandler.TimerHandlerCommandNormal;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.JsonUtil;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rental flow on the main screen (bottom bar child 0 free, 1 find, 2 order, 3 drive). */
public class RentFlowJobsTest extends JobTest {

	@Test
	public void orderShowsRemainingTimeAndCancelsItselfWhenTimeIsOver() {
		MainActivity main = findCar(39915100, 116404100);
		// Snapshot of the order command's send index, compared after the first 30 s tick.
		int sent = RentCommand.SendIndex.orderCar;
		click(main, R.id.btnOrder);
		confirm("确认预约吗？预约时间为10分钟!");
		waitForChild(main, 2);
		waitForToast("预约成功");
		assertEquals("预约剩余时间：10分钟", text(main, R.id.tvBarMsg));
		// Half a minute gone leaves 9.5 minutes, shown as 9, so the bar drops the part minute.
		advance(30000);
		assertEquals("预约剩余时间：9分钟", text(main, R.id.tvBarMsg));
		assertEquals(sent + 1, RentCommand.SendIndex.orderCar); // the reply stopped the command timer
		// Nineteen more 30 s steps make twenty in all, 600 s, the whole ten-minute order, after
		// which the cancel summary appears and the bar is back on child 0.
		for (int i = 1; i < 20; i++) {
			advance(30000);
		}
		assertEquals("取消预约成功", title(shown(R.id.tvOrderCostNum)));
		assertEquals(0, child(main));
	}

	@Test
	public void cancelOrderAfterAMinuteShowsTheSummary() {
		MainActivity main = order();
		// 61 s puts the cancel past the first minute, so a charged summary appears instead of the
		// free-cancel dialog of the next test.
		advance(61000);
		click(main, R.id.btnCancelCar);
		confirm("确认取消预约吗？");
		waitForChild(main, 0);
		Dialog summary = shown(R.id.tvOrderCostNum);
		assertEquals("取消预约成功", title(summary));
		assertEquals("0.20元", text(summary, R.id.tvOrderCostNum));
		assertTrue(Cars.getInstance().isFree());
	}

	@Test
	public void cancelOrderWithinAMinuteShowsTheResult30Dialog() {
		// No clock advance here, so the cancel falls inside the first minute.
		MainActivity main = order();
		click(main, R.id.btnCancelCar);
		confirm("确认取消预约吗？");
		waitForChild(main, 0);
		assertEquals("1分钟内取消预约，不收取费用", text(shown(R.id.tvRentalExInfo), R.id.tvRentalExInfo));
	}

	@Test
	public void driveOutsideTheFenceFillsLivePanelWarnsAndGlints() {
		MainActivity main = findCar(39975100, 116330100); // car 1005, outside the fence
		click(main, R.id.btnDriveDirect);
		confirm("确认租车吗？");
		waitForChild(main, 3);
		waitForToast("可以开车了");
		advance(30000);
		// Only the first decimal of the distance is pinned; the regex accepts any second digit.
		assertTrue(text(main, R.id.tvTravelledDistanceNum).matches("0\\.1\\d公里"));
		assertEquals("0.30元", text(main, R.id.tvTravelledCostNum));
		assertEquals(main.getString(R.string.warning_close_fence), text(main, R.id.tvBarMsg));
		// Outside the fence the glint handler runs; the ride started from an order inside the
		// fence leaves it stopped.
		assertTrue(RentCommand.getInstance().getGlintCarHandler().getIsRunning());
		View panel = main.findViewById(R.id.layoutCarLiveInfo);
		// The detail button toggles the live panel: the first tap shows it, the second hides it.
		click(main, R.id.btnLiveDetail);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(main, R.id.btnLiveDetail);
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void driveFromAnOrderOpensTheGuideForANewUser() {
		MainActivity main = order();
		click(main, R.id.btnDrive);
		confirm("确认租车吗？");
		waitForChild(main, 3);
		assertEquals("开车中...注意安全哦~", text(main, R.id.tvBarMsg));
		assertFalse(RentCommand.getInstance().getGlintCarHandler().getIsRunning());
		// a new user's extra info (26) says showguide "true"
		LeftSettingBrowserActivity guide = next(main);
		assertTrue(Shadows.shadowOf((WebView) guide.findViewById(R.id.webView)).getLastLoadedUrl()
				.endsWith("page/guide.html?username=13800000001&carid=1001"));
	}

	@Test
	public void lockAndUnlockFollowTheCarStatusAfterARestartMidRide() throws Exception {
		drive(39915100, 116404100);
		processRestarts(); // the app comes back in the drive state with no car in focus
		// A fresh launch must reach child 3 from the saved ride alone, with no find or order
		// first.
		MainActivity main = launch();
		waitForChild(main, 3);
		click(main, R.id.btnLockCar);
		confirm("确认锁车吗？");
		waitForToast("锁车成功");
		// The lock button's label follows the car's status: after locking it offers unlock, after
		// unlocking it offers lock again.
		assertEquals("解锁", text(main, R.id.btnLockCar));
		click(main, R.id.btnLockCar);
		confirm("确认解锁吗？");
		waitForToast("解锁成功");
		assertEquals("锁车", text(main, R.id.btnLockCar));
	}

	@Test
	public void returnShowsSummaryAndThenTheExperienceScreen() {
		MainActivity main = drive(39915100, 116404100);
		// 61 s of driving passes the first minute, so the return is charged; under a minute gives
		// the free dialog of the outside-parks test.
		advance(61000);
		click(main, R.id.btnDropOff);
		confirm("确认还车吗？");
		waitForChild(main, 0);
		Dialog summary = shown(R.id.tvRentalCostNum);
		assertEquals("还车成功", title(summary));
		assertEquals("1.00元", text(summary, R.id.tvRentalCostNum));
		// Pressing the summary's positive button is what leads on to the experience screen.
		summary.findViewById(R.id.btnPositive).performClick();
		settle();
		assertTrue(next(main) instanceof CarExperienceActivity);
	}

	@Test
	public void returnOutsideParksAsksAgainAndSendsOutpark() {
		MainActivity main = drive(39908100, 116397600); // car 1002, outside the parks
		click(main, R.id.btnDropOff);
		confirm("确认还车吗？");
		// The out-of-park question comes first as a toast and then as a confirm dialog with the
		// same words; only confirming that sends the return.
		waitForToast("车辆不在停车点内，在此还车将收取5.00元调度费，确认还车吗？");
		confirm("车辆不在停车点内，在此还车将收取5.00元调度费，确认还车吗？");
		waitForChild(main, 0);
		// under a minute of driving: result 31, the exception dialog
		assertEquals("行驶不足1分钟，本次用车不收费", text(shown(R.id.tvRentalExInfo), R.id.tvRentalExInfo));
	}

	@Test
	public void myCarCentresTheMapOnMyCarWithItsPopup() {
		MainActivity main = order();
		// The drag moves the map off the car, so the centre check fails before the button
		// re-centres it.
		drag(main);
		assertFalse(isCentre(main, 39915000, 116404000));
		click(main, R.id.btnMyCar);
		assertTrue(isCentre(main, 39915000, 116404000));
		assertEquals("SHOWCAR", main.infoWindowStatus);
		click(main, R.id.btnDrive);
		confirm("确认租车吗？");
		waitForChild(main, 3);
		drag(main);
		click(main, R.id.btnMyCarByDrive);
		assertTrue(isCentre(main, 39915000, 116404000));
		assertEquals("SHOWCAR", main.infoWindowStatus);
	}

	@Test
	public void rideEndedElsewhereShowsTheReturnSummary() throws Exception {
		MainActivity main = drive(39915100, 116404100);
		advance(61000);
		// The return is made as the same user from another client, so the app learns of it only
		// from a later reply within the next 5 s.
		elsewhere("api/rent/return_car", "16"); // another client returns the car
		advance(5000);
		waitForChild(main, 0);
		assertEquals("还车成功", title(shown(R.id.tvRentalCostNum)));
		assertFalse(failedOn("35")); // the reply is handled once
	}

	@Test
	public void orderEndedElsewhereShowsTheCancelSummary() throws Exception {
		MainActivity main = order();
		advance(61000);
		elsewhere("api/rent/cancel_order", "17");
		// The order case waits 30 s, not the 5 s used for a ride, before the cancel summary must
		// show.
		advance(30000);
		waitForChild(main, 0);
		assertEquals("0.20元", text(shown(R.id.tvOrderCostNum), R.id.tvOrderCostNum));
		assertFalse(failedOn("34"));
	}

	@Test
	public void commandTimerSendsAtZeroFiveAndFifteenSecondsThenGivesUpUnlessStopped() {
		MainActivity main = launch(); // logged out: every run of the order command toasts 请先登录
		// Built from Constant's span, period array and frequency, like the activity's own retrying
		// command timer.
		TimerHandlerBase retry = TimerFactory.getTimerHandlerCommandNormal(Constant.OrderCommand.DO_ORDER_CAR,
				Constant.HTTP_SEND_TIME_SPAN, Constant.HTTP_SEND_PEROID_ARRAY, Constant.HTTP_SEND_TIME_FREQ, main);
		int toasts = ShadowToast.shownToastCount();
		retry.start();
		// start sends at once, so exactly one toast appears.
		settle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		// Nothing more up to 4999 ms; the second send comes at 5000 ms and the third by 15 s,
		// giving three toasts in all.
		advance(4999);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		advance(1);
		advance(10000);
		assertEquals(toasts + 3, ShadowToast.shownToastCount());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		advance(10000);
		// By 25 s the timer has given up and toasted a failure, the fourth toast; 60 s more adds
		// nothing.
		assertEquals("操作失败，请稍候再试", ShadowToast.getTextOfLatestToast());
		advance(60000);
		assertEquals(toasts + 4, ShadowToast.shownToastCount());

		retry = TimerFactory.getTimerHandlerCommandNormal(Constant.OrderCommand.DO_ORDER_CAR,
				Constant.HTTP_SEND_TIME_SPAN, Constant.HTTP_SEND_PEROID_ARRAY, Constant.HTTP_SEND_TIME_FREQ, main);
		retry.start();
		settle();
		// Stopped right after the first send: that toast alone counts, with neither retries nor
		// the give-up toast.
		retry.stop();
		advance(60000);
		assertEquals(toasts + 5, ShadowToast.shownToastCount());

		retry = new TimerHandlerCommandNormal(Constant.OrderCommand.DO_ORDER_CAR, Constant.HTTP_SEND_TIME_SPAN, Constant.HTTP_SEND_TIME_FREQ); // every wait is span
		retry.start();
		advance(10000);
		// Three more toasts within 10 s from the timer that waits span every time.
		assertEquals(toasts + 8, ShadowToast.shownToastCount());
		retry.stop();
	}

	@Test
	public void aReplyOlderThanTheLastAcceptedOneIsDropped() throws Exception {
		MainActivity main = order();
		advance(30000);
		assertEquals("预约剩余时间：9分钟", text(main, R.id.tvBarMsg));
		// An index one below the last received reply's is older than the last accepted one, so the
		// bar keeps 9 minutes.
		main.onCommandSuccessCallBack("23", 0, orderInfo(RentCommand.ReceiveIndex.getOrderInfo - 1));
		settle();
		assertEquals("预约剩余时间：9分钟", text(main, R.id.tvBarMsg));
		// An index equal to the current send index is accepted, and its 30 s left gives the
		// under-one-minute warning.
		main.onCommandSuccessCallBack("23", 0, orderInfo(RentCommand.SendIndex.getOrderInfo));
		settle();
		assertEquals("预约剩余时间已不足1分钟，即将自动取消预约", text(main, R.id.tvBarMsg));
	}

	// helpers

	/** An order-info reply (23) with the given index: 30 seconds left. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Map<String, String> orderInfo(int index) throws Exception {
		// The single-quoted JSON is accepted by org.json; the raw cast to a string map is
		// unchecked, hence the suppressed warnings.
		return (Map) JsonUtil.toMap(new JSONObject("{'command_id':'23','result':'0','use_type':'1','index':'" + index
				+ "','order_left_time':'30','cars':[{'car_id':'1001','type':'0','car_number':'京A·E1001','latitude':39915000,"
				+ "'longitude':116404000,'left_mile':'120','work_status':'34'}]}"));
	}

	/** A finger drags the map a few hundred pixels. */
	private static void drag(MainActivity main) {
		View map = main.findViewById(R.id.bmapsView);
		// All four events share the down time t, spaced 20 ms apart, moving the finger from
		// (100,100) to (300,400).
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 250, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 300, 400, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 300, 400, 0));
		settle();
	}

	/** The phone stands at (lat, lon) in micro-degrees, logs in and taps 找车: the nearest free car. */
	private MainActivity findCar(int lat, int lon) {
		standAt(lat, lon);
		MainActivity main = launch();
		login(main, "13800000001");
		click(main, R.id.btnFindCar);
		waitForToast("找车成功");
		waitForChild(main, 1);
		return main;
	}

	/** Car 1001 ordered by a phone 140 m from it. */
	private MainActivity order() {
		MainActivity main = findCar(39916000, 116405000);
		click(main, R.id.btnOrder);
		confirm("确认预约吗？预约时间为10分钟!");
		waitForChild(main, 2);
		return main;
	}

	private MainActivity drive(int lat, int lon) {
		MainActivity main = findCar(lat, lon);
		click(main, R.id.btnDriveDirect);
		confirm("确认租车吗？");
		waitForChild(main, 3);
		return main;
	}

	private static int child(MainActivity main) {
		// The displayed child's index is the rental state named in the class comment.
		return ((ViewFlipper) main.findViewById(R.id.main_bottom_viewFlipper)).getDisplayedChild();
	}

	private static void waitForChild(final MainActivity main, final int index) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return child(main) == index;
			}
		});
	}

	/** Taps 确定 on the confirm dialog asking the given question. */
	private static void confirm(String question) {
		// Checking the message first makes a test fail at once when another dialog came up in
		// place of the expected one.
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The newest dialog on screen holding a view with the given id. */
	private static Dialog shown(final int id) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(id) != null;
			}
		});
		return find(id);
	}

	/** Whether the app's log holds an error from handling a reply to that command. */
	private static boolean failedOn(String command) throws Exception {
		// A log file that does not exist counts as no failure. The trailing space in the marker
		// keeps command 3 from matching 35.
		File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), FileWriterUtil.LOG_FILE);
		return log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8")
				.contains("onCommandSuccess Exception cmdid " + command + " ");
	}

	private static Dialog find(int id) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog to the oldest, skipping dismissed ones, so a stale summary
		// is never returned.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(id) != null) {
				return dialogs.get(i);
			}
		}
		return null;
	}

	private static String title(Dialog dialog) {
		return text(dialog, R.id.tvDetailTitle);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean isCentre(MainActivity main, int lat, int lon) {
		MapView view = (MapView) main.findViewById(R.id.bmapsView);
		LatLng c = view.getMap().getProjection().fromScreenLocation(new Point(view.getWidth() / 2, view.getHeight() / 2));
		// Compared in micro-degrees with a tolerance under 2: a centre of 39.915001 gives
		// 39915001, one off 39915000, and passes.
		return Math.abs(c.latitude * 1e6 - lat) < 2 && Math.abs(c.longitude * 1e6 - lon) < 2;
	}

	/** A request of the same user from another client. */
	private static void elsewhere(String path, String command) throws Exception {
		// Sends index 0 and outpark 1 with the command, using the logged-in user's own name and
		// password.
		post(path, "command_id", command, "username", User.getInstance().getUserName(), "password",
				User.getInstance().getPassword(), "index", "0", "outpark", "1");
	}
}
