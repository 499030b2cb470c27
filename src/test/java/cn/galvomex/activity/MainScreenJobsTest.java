/*
 * Tests the main screen's jobs: QR scanning, the rotating notice bar, reacting to network changes,
 * background refresh of user and cars, forced logout, and the side drawer. loggedIn() puts the
 * phone's fix among the server's cars, launches and logs in. scan() feeds the scan screen a camera
 * frame drawn with ZXing, and network() changes connectivity and broadcasts it. elsewhere() posts
 * requests for the same account straight to the server; the test then advances the app clock until
 * a background timer picks up the change.
 */
package cn.galvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ViewFlipper;

import cn.galvomex.JobTest;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;
import cn.galvomex.timerHandler.TimerHandlerBase;
import cn.galvomex.view.LeftButtonView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import rentserver.RentServer;

/** QR scan, notice bar, network change, background refresh and the side drawer. */
public class MainScreenJobsTest extends JobTest {

	/**
	 * The account these tests log in as; elsewhere() acts on it too.
	 */
	private static final String PHONE = "13900139000";

	@Test
	public void scannedCarCodeLocatesTheCar() throws Exception {
		MainActivity main = loggedIn();
		// Scanning 1003 focuses that car and opens its info window with the bottom panel on child
		// 1.
		scan(main, "1003");
		waitForToast("扫描成功");
		assertEquals("1003", Cars.getInstance().getFocus().carId);
		assertEquals("SHOWCAR", main.infoWindowStatus);
		assertEquals(1, ((ViewFlipper) main.findViewById(R.id.main_bottom_viewFlipper)).getDisplayedChild());
	}

	@Test
	public void scannedUnknownCodeIsUnavailable() throws Exception {
		MainActivity main = loggedIn();
		// 9999 matches no car, so nothing is focused.
		scan(main, "9999");
		waitForToast("该车不可用");
		assertNull(Cars.getInstance().getFocus());
	}

	@Test
	public void serverNoticesCycleEveryDurationSeconds() {
		MainActivity main = launch();
		// Notices rotate every 10 s: the welcome shows at 10 s and is still up at 19 s, the
		// parking hint replaces it at 20 s, and the welcome is back at 30 s.
		advance(10000);
		assertEquals("[通知] 欢迎使用电动汽车分时租赁，扫码或找车即可用车", text(main, R.id.tvBarMsg));
		advance(9000);
		assertEquals("[通知] 欢迎使用电动汽车分时租赁，扫码或找车即可用车", text(main, R.id.tvBarMsg));
		advance(1000);
		assertEquals("[提示] 还车请停入停车点内，停车点外还车将收取调度费", text(main, R.id.tvBarMsg));
		advance(10000);
		assertTrue(text(main, R.id.tvBarMsg).startsWith("[通知] 欢迎使用电动汽车"));
	}

	@Test
	public void lowBalanceAddsTopUpNotice() throws Exception {
		MainActivity main = loggedIn();
		// the user has 6 of the 10 above the deposit refunded on the web: 4 left is under 5
		elsewhere("api/user/refund_balance", "password", RentServer.codeFor(PHONE), "account", PHONE, "money", "6");
		// The balance comes in with a later user-info refresh; the loop then waits up to 30 s more
		// for the rotation to reach the top-up notice.
		advance(120000);
		for (int i = 0; i < 3 && !text(main, R.id.tvBarMsg).contains("余额"); i++) {
			advance(10000);
		}
		assertEquals("[通知] 余额不足，请及时充值", text(main, R.id.tvBarMsg));
	}

	// also the notice bar's 网络不给力
	@Test
	public void networkLossStopsTimersAndItsReturnRestartsThem() {
		MainActivity main = launch();
		// Losing the network toasts, sets the bar to its offline text and stops every timer.
		network(false);
		assertEquals("网络连接关闭", ShadowToast.getTextOfLatestToast());
		assertEquals("网络不给力", text(main, R.id.tvBarMsg));
		for (TimerHandlerBase timer : main.mTimerHandlers) {
			assertFalse(timer.getIsRunning());
		}
		// With the timers stopped, 30 s passes and the bar never rotates.
		advance(30000);
		assertEquals("网络不给力", text(main, R.id.tvBarMsg));
		// The network coming back restarts all timers and the notices show again.
		network(true);
		assertTrue(ShadowToast.showedToast("网络连接开启"));
		for (TimerHandlerBase timer : main.mTimerHandlers) {
			assertTrue(timer.getIsRunning());
		}
		assertTrue(text(main, R.id.tvBarMsg).startsWith("[")); // the notices show again
	}

	@Test
	public void backgroundRefreshKeepsUserAndCarsCurrent() throws Exception {
		MainActivity main = loggedIn();
		// Nickname, balance, deposit and the first menu all come from the login replies.
		assertEquals("tester", User.getInstance().getNickName());
		assertEquals("20.00", User.getInstance().getLeftMoney());
		assertEquals("10.00", User.getInstance().getDeposit());
		assertEquals("活动中心", User.getInstance().getMenusMapList().get(0).mname);
		// the same account orders car 1003 on the web; the app's next refresh takes it as my car
		elsewhere("api/rent/order_car", "password", RentServer.codeFor(PHONE), "car_id", "1003");
		// 240 s lets the car refresh run, showing the ordered car and moving the panel to child 2.
		advance(240000);
		assertEquals("1003", Cars.getInstance().getMyCar().carId);
		assertEquals(Cars.CAR_STATUS.ON_ORDER, Cars.getInstance().getMyCarStatus());
		assertEquals(2, ((ViewFlipper) main.findViewById(R.id.main_bottom_viewFlipper)).getDisplayedChild());
	}

	@Test
	public void loginOnAnotherPhoneEndsThisLogin() throws Exception {
		MainActivity main = loggedIn();
		elsewhere("api/user/request_code");
		// A new code verified for the same account makes this phone's session stale.
		elsewhere("api/user/verification", "code", RentServer.codeFor(PHONE));
		advance(120000); // user info (0) is answered 4
		waitForToast("您的账号已在其他设备登录，请重新登录");
		// Logged out: login button shown, drawer button hidden, user name empty, saved login
		// removed.
		assertLoggedOut(main);
	}

	@Test
	public void serverForgettingTheUserEndsTheLogin() throws Exception {
		MainActivity main = loggedIn();
		// After the reset the server no longer knows the user, so the next request fails with the
		// code that ends the login.
		RentServer.reset();
		scan(main, "1003"); // find_car (30) is answered 3
		waitForToast("登录已失效，请重新登录");
		assertLoggedOut(main);
	}

	@Test
	public void drawerShowsServerMenusThatOpenInTheBrowser() {
		MainActivity main = loggedIn();
		click(main, R.id.btnsetting);
		ViewGroup drawer = (ViewGroup) main.findViewById(R.id.leftsetting);
		Button menu = null;
		// Keeps the last LeftButtonView in the drawer, the menu item added from the server's menu
		// list.
		for (int i = 0; i < drawer.getChildCount(); i++) {
			if (drawer.getChildAt(i) instanceof LeftButtonView) {
				menu = (Button) drawer.getChildAt(i).findViewById(R.id.btnleftsetting);
			}
		}
		assertEquals("活动中心", menu.getText().toString());
		menu.performClick();
		LeftSettingBrowserActivity browser = next(main);
		assertEquals("http://" + Constant.SERVERURL + "page/activity.html",
				Shadows.shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void helpPhoneDialogCallsTheServersNumber() {
		MainActivity main = loggedIn();
		click(main, R.id.btnsetting);
		click(main, R.id.btnHelpPhone);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The number in the dialog comes from the server; confirming starts an ACTION_CALL to it.
		assertEquals("拨打北京运营中心一键救援电话：4008100100", Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent call = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008100100", call.getDataString());
	}

	@Test
	public void helpPhoneWithoutNumberSaysSo() throws Exception {
		loggedIn();
		network(false);
		// Offline, the relaunched app keeps the saved login but never gets the reply carrying the
		// number, so it has none to call.
		freshState(); // the app starts again while offline: the saved login is restored, no all-cars reply
		MainActivity main = launch();
		click(main, R.id.btnsetting);
		click(main, R.id.btnHelpPhone);
		assertEquals("暂时没有电话号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOffersTheAppsShareText() {
		MainActivity main = loggedIn();
		click(main, R.id.btnsetting);
		click(main, R.id.btnshare);
		// Sharing wraps an ACTION_SEND with the app's text in a chooser.
		Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("我正在使用Galvomex租车，快来试试吧！", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * On a phone that knows it is in Beijing (where the server's cars are): launched, logged in, and
	 * back on the main screen as Android brings it back (singleTask).
	 */
	private MainActivity loggedIn() {
		// Millionths of a degree: 39.9087, 116.3975.
		standAt(39908700, 116397500);
		MainActivity main = launch();
		login(main, PHONE);
		// The scan button shows only once the login has gone through.
		assertTrue(main.findViewById(R.id.btnQRScan).isShown());
		return main;
	}

	/** Opens the scan screen; its camera preview then shows a QR code of the text. */
	private static void scan(MainActivity main, String code) throws Exception {
		click(main, R.id.btnQRScan);
		LeftSettingQRScanActivity scan = next(main);
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf((SurfaceView) scan
				.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		// Loops over a copy, so a callback that adds or removes callbacks cannot break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The scan screen keeps its camera in a private field, read by reflection.
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		ShadowCamera shadowCamera = Shadows.shadowOf(camera);
		assertTrue(shadowCamera.isPreviewing());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// an NV21 frame: luminance plane (the code, dark on white), then the chroma plane
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Light grey luminance (235) as the paper, neutral chroma (128) so the frame has no
		// colour.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 235);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
		// A square code half the frame height tall, centred in the frame below.
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
		int left = (size.width - qr.getWidth()) / 2, top = (size.height - qr.getHeight()) / 2;
		for (int y = 0; y < qr.getHeight(); y++) {
			for (int x = 0; x < qr.getWidth(); x++) {
				if (qr.get(x, y)) {
					// Dark modules get luminance 16, black on the light background.
					frame[(top + y) * size.width + left + x] = 16;
				}
			}
		}
		// One preview frame is enough: the screen decodes it, releases the camera and finishes.
		shadowCamera.invokePreviewCallback(frame);
		assertTrue(shadowCamera.isReleased());
		assertTrue(scan.isFinishing());
		settle();
	}

	private static void assertLoggedOut(MainActivity main) {
		assertTrue(main.findViewById(R.id.btnLogin).isShown());
		assertFalse(main.findViewById(R.id.btnsetting).isShown());
		assertEquals("", User.getInstance().getUserName());
		assertFalse(User.getInstance().getUserInfo(main)); // the saved login is gone
	}

	/** The device's network goes down or comes back (wifi), announced as Android does. */
	private static void network(boolean up) {
		Context app = RuntimeEnvironment.getApplication();
		// A connected wifi network when up, no active network when down.
		Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast is what the app reacts to; EXTRA_NO_CONNECTIVITY is set as the system sets
		// it.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
		settle();
	}

	/** A request of the same account from another client (a second phone, the web). */
	private static JSONObject elsewhere(String path, String... fields) throws Exception {
		// Prepends username and PHONE: fields "code","x" become "username",PHONE,"code","x".
		String[] all = Arrays.copyOf(new String[] { "username", PHONE }, fields.length + 2);
		System.arraycopy(fields, 0, all, 2, fields.length);
		JSONObject reply = post(path, all);
		// Results 0 and 2 are both accepted; on failure the message shows the whole reply.
		assertTrue(reply.toString(), reply.getString("result").matches("0|2"));
		return reply;
	}
}
