/*
 * Drives the screens behind the side drawer with Robolectric, then checks how their lists merge
 * pages and show ticket values. Each test logs a fresh user in with user(), opens a drawer entry
 * with drawer(), and follows each started activity with next(). It waits on list adapters with
 * list() before reading freshly drawn rows with row(). rent() runs a whole order-and-cancel or
 * drive-and-drop-off cycle on the main screen, advancing the app clock, so the record and payment
 * lists get billed entries. The last two tests call UserCommand directly and feed it replies built
 * by reply(), which carry back the index of the request last sent.
 */
package cn.galvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.galvomex.JobTest;
import cn.galvomex.app.command.UserCommand;
import cn.galvomex.constant.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rentserver.RentServer;

/** The screens behind the side drawer, the wallet and the account screen; their list rules. */
public class DrawerScreensJobsTest extends JobTest {

	/**
	 * The account every test here logs in as; the refund screen and the guide page URL are checked
	 * against it.
	 */
	private static final String PHONE = "13800000031";

	@Test
	public void ticketsAreListedGreenWhileValidAndPullRefreshes() {
		Activity wallet = drawer(user(), R.id.btnWallet);
		click(wallet, R.id.btnTicket);
		LeftTicketActivity tickets = next(wallet);
		// Blocks until the adapter holds exactly two tickets, not counting the pull header and
		// load-more footer.
		ListView list = list(tickets, R.id.lvCarRecord, 2);
		// a new user's tickets, newest first: 60 minutes (expired), 5 元 (valid)
		View expired = row(list, 0), valid = row(list, 1);
		// Value and unit are separate views and are joined before comparing: a 60-minute ticket
		// shows as "1.0" plus "小时".
		assertEquals("1.0小时", text(expired, R.id.tvValue) + text(expired, R.id.tvType));
		assertEquals(R.drawable.ticket_grey, image(expired, R.id.ivTop));
		assertEquals("5元新用户体验券", text(valid, R.id.tvValue) + text(valid, R.id.tvType) + text(valid, R.id.tvName));
		assertEquals(R.drawable.ticket_green, image(valid, R.id.ivBottom));
		// Two rows are fewer than a page, so the load-more footer stays hidden.
		assertFalse(list.findViewById(R.id.xlistview_footer_content).isShown()); // less than a page
		// The header switches to its refreshing hint only once the drag goes far enough down;
		// after 2000 ms of app clock the refresh is done and the time label reads "刚刚".
		pull(list);
		assertEquals("正在刷新...", text(list, R.id.xlistview_header_hint_textview));
		advance(2000);
		assertEquals("下拉刷新", text(list, R.id.xlistview_header_hint_textview));
		assertEquals("刚刚", text(list, R.id.xlistview_header_time));
	}

	@Test
	public void payRecordsListSettlementsAndRefreshPrependsTheNewOne() {
		MainActivity main = user();
		// A 61-second order then cancel bills 0.20, which becomes the first payment record.
		rent(main, 61000, false);
		Activity wallet = drawer(main, R.id.btnWallet);
		click(wallet, R.id.btnPayRecord);
		RightSelfPayRecordActivity pays = next(wallet);
		View row = row(list(pays, R.id.lvCarRecord, 1), 0);
		// The date view holds ten characters of digits and dashes, for example 2024-01-31.
		assertTrue(text(row, R.id.tvLience).startsWith("订单号：T") && text(row, R.id.tvTime).matches("[-\\d]{10}"));
		assertEquals("0.20", text(row, R.id.tvTotalCostNum));
		// A second, 121-second rental bills 0.30; the list only learns of it on the pull below.
		rent(main, 121000, false);
		pull(list(pays, R.id.lvCarRecord, 1));
		advance(2000);
		// After the refresh the new settlement is prepended, so 0.30 is at row 0 and 0.20 at row
		// 1.
		ListView list = list(pays, R.id.lvCarRecord, 2);
		assertEquals("0.30", text(row(list, 0), R.id.tvTotalCostNum));
		assertEquals("0.20", text(row(list, 1), R.id.tvTotalCostNum));
	}

	@Test
	public void balanceRefundGoesToTheServersAccount() {
		Activity wallet = drawer(user(), R.id.btnWallet);
		// Tapping the balance title opens the refund screen.
		click(wallet, R.id.tvTotalMoneyTitle);
		RemainingrolloutActivity refund = next(wallet);
		assertEquals(PHONE, text(refund, R.id.tv_value));
		EditText amount = (EditText) refund.findViewById(R.id.EtMoneyInput);
		// 50 is more than the 10.00 that can be refunded, so the screen refuses it and stays open.
		amount.setText("50");
		click(refund, R.id.btnConfirm);
		waitForToast("退款金额有误，可退余额为10.00元");
		// 5 is within the refundable amount; the toast shows it with two decimals and names the
		// account the money goes back to.
		amount.setText("5");
		click(refund, R.id.btnConfirm);
		waitForToast("退款申请已受理，5.00元将退回至" + PHONE);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退款申请已提交", Shadows.shadowOf(done).getMessage().toString());
		// Confirming the "submitted" dialog finishes the refund screen once the main looper has
		// run.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(refund.isFinishing());
	}

	@Test
	public void carRecordsLoadMoreAndOpenTheDetail() {
		// One 61-second rental (0.20) and then eight zero-length ones give nine records.
		MainActivity main = user();
		rent(main, 61000, false);
		for (int i = 0; i < 8; i++) {
			rent(main, 0, false);
		}
		RightSelfCarRecordActivity records = records(main);
		// Newest first, a page holds eight, so only the zero-cost rentals show and the 0.20 one
		// sits on the next page.
		ListView list = list(records, R.id.lvCarRecord, 8);
		assertEquals("车牌号：京A·E1001", text(row(list, 0), R.id.tvLience));
		assertEquals("0.00", text(row(list, 7), R.id.tvTotalCostNum));
		// a full page: the footer brings the older ones after it
		list.findViewById(R.id.xlistview_footer_content).performClick();
		// After the load-more click and 2000 ms of app clock, the older page is appended after the
		// eight rows.
		advance(2000);
		list = list(records, R.id.lvCarRecord, 9);
		assertEquals("0.20", text(row(list, 8), R.id.tvTotalCostNum));
		// The item position counts the list header, so row 8 is position 9.
		list.performItemClick(row(list, 8), 9, 9);
		assertEquals("0.20", text(next(records), R.id.tvMoneyNum));
	}

	@Test
	public void recordDetailAsksARefundOnceAndSharesAScreenshot() {
		MainActivity main = user();
		rent(main, 61000, false);
		RightSelfCarRecordActivity records = records(main);
		ListView list = list(records, R.id.lvCarRecord, 1);
		// Row 0 is position 1 because the header comes first.
		list.performItemClick(row(list, 0), 1, 1);
		RightSelfCarRecordDetailActivity detail = next(records);
		assertEquals("京A·E1001", text(detail, R.id.tvCarId));
		// The 61000 ms rental is shown as 1 minute 1 second.
		assertEquals("1分1秒", text(detail, R.id.tvOrderTotalTimeNum));
		click(detail, R.id.btnRefund);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty reason is refused with a toast and the dialog stays open.
		dialog.findViewById(R.id.btnSure).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.EtChatInput)).setText("车辆无法启动");
		// With a reason the request is sent, the dialog closes and the refund button is hidden, so
		// a refund can be asked only once per order.
		dialog.findViewById(R.id.btnSure).performClick();
		waitForToast("退款申请已提交，请等待审核");
		assertFalse(dialog.isShowing());
		assertEquals(View.GONE, detail.findViewById(R.id.btnRefund).getVisibility());
		// A directory in place of share.png means the screenshot cannot be written there, so
		// sharing starts nothing.
		File shot = new File(Environment.getExternalStorageDirectory(), "share.png");
		assertTrue(shot.mkdirs()); // the screenshot file cannot be written
		click(detail, R.id.btnshare);
		assertNull(Shadows.shadowOf(detail).getNextStartedActivity());
		// With the directory gone, sharing starts a chooser whose inner send intent carries a
		// non-empty PNG as its stream.
		assertTrue(shot.delete());
		click(detail, R.id.btnshare);
		Intent send = Shadows.shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertTrue(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}

	@Test
	public void messagesShowAsCardsAndOneWithAUrlOpensItsPage() {
		// The drawer's btnCarRecord entry opens the messages screen.
		LeftUserMessageActivity messages = drawer(user(), R.id.btnCarRecord);
		ListView list = list(messages, R.id.lvCarRecord, 2);
		// Row 0 has a URL, so it shows the "查看详情" line and an image; row 1 has no URL and its more
		// line is gone.
		View park = row(list, 0), guide = row(list, 1);
		assertEquals("新站点上线", text(park, R.id.msg_title));
		assertEquals("查看详情", text(park, R.id.msg_more));
		assertTrue(((ImageView) park.findViewById(R.id.img)).getDrawable() != null);
		assertEquals(View.GONE, guide.findViewById(R.id.llmsgmore).getVisibility());
		// A message without a URL starts nothing when tapped; one with a URL opens a browser on
		// that page under Constant.SERVERURL.
		list.performItemClick(guide, 1, 1);
		assertNull(Shadows.shadowOf(messages).getNextStartedActivity());
		list.performItemClick(park, 0, 0);
		assertEquals("http://" + Constant.SERVERURL + "page/park.html", loaded(next(messages)));
		// A reply to command "42" replaces the whole list, here with a single item that has no url
		// key.
		reply("42", "items", "title=停运通知,more=查看详情"); // no url
		View notice = row(list(messages, R.id.lvCarRecord, 1), 0);
		assertEquals("停运通知", text(notice, R.id.msg_title));
		assertEquals(View.GONE, notice.findViewById(R.id.llmsgmore).getVisibility());
	}

	@Test
	public void softwareScreenUpdatesAndOpensItsPages() {
		LeftSettingSoftwareActivity soft = drawer(user(), R.id.btnsoftware);
		assertEquals("版本号：1.0(1)", text(soft, R.id.tvCurrentVersion));
		String http = Constant.SERVERURL;
		// Port 1 on localhost refuses the plain-HTTP calls; the static must go back in finally or
		// later tests would share the broken address.
		Constant.SERVERURL = "localhost:1/"; // only the https side answers: the update is asked and fetched there
		try {
			click(soft, R.id.btnRefesh);
			AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("检测到新版本1.1，立即更新吗？", Shadows.shadowOf(offer).getMessage().toString());
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The update download runs off the main thread, so the test polls until an install
			// activity has been started.
			waitFor(started(soft));
		} finally {
			Constant.SERVERURL = http;
		}
		Intent install = Shadows.shadowOf(soft).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		click(soft, R.id.btnstrategy);
		// The strategy page is a generic screen that picks its layout from the "layout" extra.
		assertEquals(R.layout.leftsettingstrategy, Shadows.shadowOf(soft).getNextStartedActivity().getIntExtra("layout", 0));
		click(soft, R.id.btnProblem);
		assertEquals("http://help.example:8080/faq/index.html", loaded(next(soft)));
		click(soft, R.id.btnLike);
		assertEquals("market://details?id=cn.galvomex.activity", Shadows.shadowOf(soft).getNextStartedActivity().getDataString());
		click(soft, R.id.btnJoin);
		// The join link ends in the URL-encoded "k=" parameter holding Constant.JOINQQGroup.
		assertTrue(Shadows.shadowOf(soft).getNextStartedActivity().getDataString().endsWith("k%3D" + Constant.JOINQQGroup));
		// From here, starting an intent no installed activity resolves throws, so both buttons
		// reach their error paths: a dialog for the store link, a toast for the join link.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no market, no QQ
		click(soft, R.id.btnLike);
		assertEquals("不好意思，出错啦", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click(soft, R.id.btnJoin);
		assertEquals("未安装QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsSentOnlyWithText() throws Exception {
		Activity soft = drawer(user(), R.id.btnsoftware);
		click(soft, R.id.btnFeedback);
		RightSelfFeedBackActivity feedback = next(soft);
		EditText input = (EditText) feedback.findViewById(R.id.EtChatInput);
		// The send button starts disabled while the input is empty.
		assertFalse(feedback.findViewById(R.id.btnChatSend).isEnabled());
		// Whitespace-only text counts as empty and gives the same toast.
		input.setText("   ");
		click(feedback, R.id.btnChatSend);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		input.setText("地图加载慢");
		click(feedback, R.id.btnChatSend);
		waitForToast("感谢您的反馈");
		assertTrue(feedback.isFinishing());
		// The server's stored feedback list proves the trimmed text reached it.
		assertEquals("地图加载慢", new JSONArray(RentServer.feedback()).getJSONObject(0).getString("feedback"));
	}

	@Test
	public void driveScreenAndTheDrivingGuideOfTheFirstRide() {
		MainActivity main = user();
		Activity drive = drawer(main, R.id.btndrive);
		// The drive screen is the same layout-by-extra screen as the strategy page.
		assertEquals(R.layout.leftsettingdrive, drive.getIntent().getIntExtra("layout", 0));
		click(drive, R.id.btnBack);
		assertTrue(drive.isFinishing());
		// On the first ride, choosing to drive directly opens the driving guide with the user and
		// car in its query.
		click(main, R.id.btnFindCar);
		waitForChild(main, 1);
		click(main, R.id.btnDriveDirect);
		confirm();
		waitFor(started(main));
		assertEquals("http://" + Constant.SERVERURL + "page/guide.html?username=" + PHONE + "&carid=1001",
				loaded(next(main)));
	}

	@Test
	public void carExperienceAfterAReturnSendsOptionsRatingAndComment() throws Exception {
		MainActivity main = user();
		// A drive then drop-off ends in a dialog whose positive button opens the car experience
		// screen.
		rent(main, 61000, true);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnPositive).performClick();
		CarExperienceActivity experience = next(main);
		// Four options, the same count of feedback options that is kept at launch.
		ListView options = list(experience, R.id.lvOptions, 4);
		assertEquals("车内干净整洁", text(row(options, 0), R.id.tvOptions));
		row(options, 1).findViewById(R.id.checkBox).performClick();
		((RatingBar) experience.findViewById(R.id.ratingBar1)).setRating(4);
		((EditText) experience.findViewById(R.id.EtChatInput)).setText("很好开");
		experience.findViewById(R.id.btnChatSend).performClick();
		// The option is unchecked before the first reply arrives, so two submissions go out: one
		// with option 1, one with none.
		row(options, 1).findViewById(R.id.checkBox).performClick(); // unchecked before the reply, and sent again
		experience.findViewById(R.id.btnChatSend).performClick();
		waitForToast("感谢您的反馈");
		assertTrue(experience.isFinishing());
		// The two sends may reach the server in either order, so the test waits for both and sorts
		// them.
		waitFor(() -> new JSONArray(RentServer.feedback()).length() == 2);
		List<String> sent = new ArrayList<String>();
		JSONArray got = new JSONArray(RentServer.feedback());
		for (int i = 0; i < got.length(); i++) {
			JSONObject f = got.getJSONObject(i);
			sent.add("{" + f.get("type") + "," + f.get("rank") + "," + f.get("description") + "," + f.get("carid") + "}");
		}
		Collections.sort(sent);
		// The empty type is the send with no option checked; both carry rank 4.0, the comment and
		// car 1001.
		assertEquals("[{,4.0,很好开,1001}, {1,4.0,很好开,1001}]", sent.toString());
	}

	// rules of the lists

	@Test
	public void recordPagesOfNewerOnesArePrependedAndAFirstPageReplaces() {
		// No login is needed: the records screen is built directly and fed replies by hand.
		launch();
		RightSelfCarRecordActivity records = Robolectric.buildActivity(RightSelfCarRecordActivity.class).setup().get();
		reply("22", "orders", "order_id=2,car_number=B", "order_id=1,car_number=A");
		// A request with "2" as its first argument makes the next reply's rows go before the two
		// already shown.
		UserCommand.getInstance().doGetUserRecords(records, "2", "8", "0");
		reply("22", "orders", "order_id=3,car_number=C");
		ListView list = list(records, R.id.lvCarRecord, 3);
		assertEquals("车牌号：C", text(row(list, 0), R.id.tvLience));
		assertEquals("车牌号：A", text(row(list, 2), R.id.tvLience));
		// A request with "-1" makes the next reply replace the list, leaving only row N.
		UserCommand.getInstance().doGetUserRecords(records, "-1", "8", "0");
		reply("22", "orders", "order_id=9,car_number=N");
		assertEquals("车牌号：N", text(row(list(records, R.id.lvCarRecord, 1), 0), R.id.tvLience));
	}

	@Test
	public void ticketsShowTheirValueInTheUnitOfTheirType() {
		launch();
		LeftTicketActivity tickets = Robolectric.buildActivity(LeftTicketActivity.class).setup().get();
		reply("32", "tickets", "type=1,value=90,valid=true", "type=2,value=1,valid=true", "type=3,value=30,valid=true",
				"type=7,value=4,valid=true");
		ListView list = list(tickets, R.id.lvCarRecord, 4);
		// Type 1 is minutes shown in hours (90 / 60 = 1.5小时), type 2 counts times, type 3 is
		// kilometres, and unknown type 7 shows nothing.
		String[] shown = { "1.5小时", "1次", "30公里", "" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], text(row(list, i), R.id.tvValue) + text(row(list, i), R.id.tvType));
		}
	}

	// helpers

	/** A new user next to car 1001 and its park, on the main screen. */
	private MainActivity user() {
		// Coordinates are in millionths of a degree: 39.9151, 116.4041.
		standAt(39915100, 116404100);
		MainActivity main = launch();
		login(main, PHONE);
		return main;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T drawer(MainActivity main, int button) {
		// The drawer must be open first, because the entry buttons live in it.
		click(main, R.id.btnsetting);
		click(main, button);
		// The caller's variable type picks T; a wrong type fails with ClassCastException at the
		// call site.
		return (T) next(main);
	}

	private static RightSelfCarRecordActivity records(MainActivity main) {
		// btnnick opens the account screen, whose record button leads to the car records.
		Activity account = drawer(main, R.id.btnnick);
		click(account, R.id.btnRecord);
		return next(account);
	}

	/** Orders (drives) the nearest car for ms of the app's clock, then cancels (returns) it. */
	private static void rent(MainActivity main, long ms, boolean drive) {
		click(main, R.id.btnFindCar);
		waitForChild(main, 1);
		// Bottom flipper children: 0 free, 1 car shown, 2 ordered, 3 driving, as waited for below.
		click(main, drive ? R.id.btnDriveDirect : R.id.btnOrder);
		confirm();
		waitForChild(main, drive ? 3 : 2);
		advance(ms);
		// Clears the guide page a first drive opens, so a later next(main) does not return it.
		Shadows.shadowOf(main).clearNextStartedActivities(); // the driving guide of a first ride
		click(main, drive ? R.id.btnDropOff : R.id.btnCancelCar);
		confirm();
		waitForChild(main, 0);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void waitForChild(MainActivity main, int child) {
		// Polls until the bottom panel flipper shows that child.
		waitFor(() -> ((ViewFlipper) main.findViewById(R.id.main_bottom_viewFlipper)).getDisplayedChild() == child);
	}

	private static Callable<Boolean> started(Activity from) {
		// Only peeks, so the intent is still there for a later next() or getNextStartedActivity().
		return () -> Shadows.shadowOf(from).peekNextStartedActivity() != null;
	}

	/** The list once it holds that many rows (besides header and footer). */
	private static ListView list(Activity activity, int id, int rows) {
		ListView list = (ListView) activity.findViewById(id);
		// Waits for exactly that many data rows; a list that has gone past the count never matches
		// and the wait fails.
		waitFor(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == rows);
		return list;
	}

	/** Row i of the list as drawn. */
	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh row, so the view shows the
		// adapter's data at call time rather than what is on screen.
		return list.getAdapter().getView(i + list.getHeaderViewsCount(), null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int image(View row, int id) {
		// Returns the resource id the drawable was made from, to compare with R.drawable values.
		return Shadows.shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String loaded(Activity browser) {
		return Shadows.shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	/** A finger pulls the list down from its top and lets go. */
	private static void pull(ListView list) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < 4; i++) {
			// Events 50 ms apart at x 50 with y at 100, 300, 500 and then 500 again (700 capped),
			// a 400 px pull ending in a release.
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], 50, Math.min(100 + i * 200, 500), 0));
		}
		settle();
	}

	/** A reply to command cmd listing items ("k=v,k=v") as JsonTask hands it on. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void reply(String cmd, String key, String... items) {
		ArrayList<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String item : items) {
			Map<String, String> m = new HashMap<String, String>();
			for (String pair : item.split(",")) {
				// Keys and values are split on "," and "=", so neither may contain those
				// characters.
				m.put(pair.split("=")[0], pair.split("=")[1]);
			}
			list.add(m);
		}
		Map map = new HashMap();
		map.put(key, list);
		// total_num always equals the number of items given.
		map.put("total_num", "" + items.length);
		// the index of the request last sent, as the server echoes it
		map.put("index", "" + ((cmd.equals("32") ? UserCommand.SendIndex.getTicket : UserCommand.SendIndex.getUserRecords) - 1));
		// Delivered on the calling thread as a successful reply, just as a finished network task
		// would hand it on.
		UserCommand.getInstance().onCommandSuccess(cmd, 0, map);
	}
}
