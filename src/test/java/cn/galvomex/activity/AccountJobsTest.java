/*
 * Drives the account flows end to end against RentServer: each test launches the main screen, logs
 * in or registers through the screens, and checks toasts, opened screens, the User singleton and
 * the UserInfo row the app saved. The helpers at the end open drawer screens after the user info
 * reply, read the saved login row and find a button by its label. A started screen is checked
 * either by peeking at the latest intent without consuming it or by building it with next, which
 * consumes it.
 */
package cn.galvomex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.galvomex.JobTest;
import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.SearchHistroy;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;

import com.ta.util.db.entity.TAHashMap;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.StandInWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import rentserver.RentServer;

/** Login, registration and the drawer's account and wallet screens. */
public class AccountJobsTest extends JobTest {

	private static final String PHONE = "13900000024";

	@Test
	public void requestCodeCountsDownAndANetworkErrorReEnablesTheButton() {
		RegisterFirstActivity first = loginScreen(launch());
		type(first, R.id.etPhone, PHONE);
		click(first, R.id.btnCode);
		waitForToast("验证码短信已发送");
		Button code = (Button) first.findViewById(R.id.btnCode);
		assertFalse(code.isEnabled());
		// The button counts down one second per tick: after 5000 ms of app time it reads 55.
		assertEquals("60秒后重新获取", code.getText().toString());
		advance(5000);
		assertEquals("55秒后重新获取", code.getText().toString());
		// the verification cannot reach the server: the countdown stops, a new code can be asked
		type(first, R.id.etEnterCode, RentServer.codeFor(PHONE));
		// Pointing Constant.SERVERURLs at port 1 on localhost makes the verification request fail;
		// the finally puts it back so later steps and tests reach the server.
		String server = Constant.SERVERURLs;
		Constant.SERVERURLs = "localhost:1/";
		try {
			click(first, R.id.btnLogin);
			waitForToast("网络不给力");
		} finally {
			Constant.SERVERURLs = server;
		}
		// A network error must give the button back, enabled and with its original label.
		assertTrue(code.isEnabled());
		assertEquals("获取验证码", code.getText().toString());
	}

	@Test
	public void knownUserVerifiesAndIsBackOnMainLoggedIn() throws Exception {
		// The account exists on the server before launch, so the app takes the known-user path,
		// '登录成功' and straight back to main.
		registerOnServer(PHONE, "老用户");
		MainActivity main = launch();
		RegisterFirstActivity first = loginScreen(main);
		type(first, R.id.etPhone, PHONE);
		click(first, R.id.btnCode);
		waitForToast("验证码短信已发送");
		type(first, R.id.etEnterCode, RentServer.codeFor(PHONE));
		click(first, R.id.btnLogin);
		waitForToast("登录成功");
		assertEquals(MainActivity.class.getName(), startedFrom(first));
		assertTrue(User.getInstance().getStatus());
		assertEquals(PHONE, saved("mUserName"));
		// The saved password is the verification code the server issued.
		assertEquals(RentServer.codeFor(PHONE), saved("mPassword"));
		assertFalse(main.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void newUserCompletesRegistrationWithInviterAndId() {
		MainActivity main = launch();
		RegisterFirstActivity first = loginScreen(main);
		type(first, R.id.etPhone, PHONE);
		click(first, R.id.btnCode);
		waitForToast("验证码短信已发送");
		type(first, R.id.etEnterCode, RentServer.codeFor(PHONE));
		click(first, R.id.btnLogin);
		waitForToast("验证码校验成功");
		assertEquals(RegisterSecondActivity.class.getName(), startedFrom(first));
		// Set before next() builds the screen, whose hint then reads as required.
		RegisterSecondActivity.inviterrequired = "true"; // as a server that asks for an inviter answers
		RegisterSecondActivity second = next(first);
		assertEquals("请输入邀请码（必填）", ((EditText) second.findViewById(R.id.etReferrer)).getHint().toString());
		type(second, R.id.etEnterNick, "阿明");
		click(second, R.id.btnConfirm);
		// No wait is needed: this toast is already there once the click has settled.
		assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());
		type(second, R.id.etReferrer, "13900000001");
		type(second, R.id.etId, "110105199003071230");
		click(second, R.id.btnConfirm);
		// This number and the accepted one below differ only in their last digit.
		assertEquals("身份证号码输入有误", ShadowToast.getTextOfLatestToast());
		type(second, R.id.etId, "110105199003071239");
		click(second, R.id.btnConfirm);
		waitForToast("设置成功");
		assertEquals(MainActivity.class.getName(), startedFrom(second));
		assertEquals(PHONE, saved("mUserName"));
		assertEquals("阿明", saved("mNickName"));
		assertEquals("true", User.getInstance().getIdStatus());
		assertEquals("阿明", text(main, R.id.btnnick));
		assertFalse(main.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void accountScreenShowsTheUserOpensItsPagesAndLogsOut() {
		MainActivity main = launch();
		login(main, PHONE);
		// Seeds a search history entry so that its clearing on logout can be checked.
		SearchHistroy.getInstance().addAddr(main, new SearchHistroy.AddrInfo("天安门", "2026-01-01 10:00:00"));
		LeftSettingAccountActivity account = drawer(main, R.id.btnnick);
		assertEquals(PHONE, text(account, R.id.tvAccountNum));
		assertEquals("tester", text(account, R.id.tvNickName));
		assertEquals("tester", text(account, R.id.tvUserNickNum));
		// Values as shown for a freshly registered account on an emptied server.
		assertEquals("等级 2", text(account, R.id.tvLevel));
		assertEquals("100", text(account, R.id.tvLeftMoneyNum));
		assertEquals("0", text(account, R.id.tvUserPointNum));
		assertEquals("0.0 千米", text(account, R.id.tvUserTotalMileNum));
		assertTrue(account.findViewById(R.id.btUserId).isClickable());
		// With no ID bound, the ID button is tappable and the bound label stays hidden.
		assertFalse(account.findViewById(R.id.tvUserIdNum).isShown());

		click(account, R.id.relativeLayout1);
		// The points page opens as the browser screen, with its address put in App rather than in
		// the intent.
		Intent points = Shadows.shadowOf(account).getNextStartedActivity();
		assertEquals(LeftSettingBrowserActivity.class.getName(), points.getComponent().getClassName());
		assertEquals(Constant.pointURL, App.getInstance().getURL());
		click(account, R.id.btnQRCode);
		// next() consumes the QR intent and builds that screen; its layout extra names the layout
		// it was asked to show.
		Activity qrCode = next(account);
		assertEquals(R.layout.leftsettingqrcode, qrCode.getIntent().getIntExtra("layout", 0));
		assertTrue(qrCode.findViewById(R.id.ivQRCode).isShown());
		assertTrue(((ImageView) qrCode.findViewById(R.id.ivQRCode)).getDrawable() != null);
		click(account, R.id.btNickName);
		// startedFrom only peeks, so these checks read the latest started screen and leave it on
		// record.
		assertEquals(ModifyNickNameActivity.class.getName(), startedFrom(account));
		click(account, R.id.btUserId);
		assertEquals(LeftSettingBindIDActivity.class.getName(), startedFrom(account));
		click(account, R.id.btnRecord);
		assertEquals(RightSelfCarRecordActivity.class.getName(), startedFrom(account));

		click(account, R.id.btLogout);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", Shadows.shadowOf(confirm).getMessage());
		// Confirming the dialog runs the logout; settle lets its effects land.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("注销成功", ShadowToast.getTextOfLatestToast());
		assertTrue(account.isFinishing());
		assertFalse(User.getInstance().getStatus());
		// Null here means no saved login row is left.
		assertNull(saved("mUserName"));
		assertNull(SearchHistroy.getInstance().getAddr(main));
		toFront(main);
		// Back in front, the main screen shows its login button again.
		assertTrue(main.findViewById(R.id.btnLogin).isShown());
	}

	@Test
	public void modifyNicknameIsSentAndSaved() {
		MainActivity main = launch();
		login(main, PHONE);
		LeftSettingAccountActivity account = drawer(main, R.id.btnnick);
		click(account, R.id.btNickName);
		ModifyNickNameActivity modify = next(account);
		// The edit field starts with the nickname set during login.
		assertEquals("tester", text(modify, R.id.etModifyNick));
		type(modify, R.id.etModifyNick, "新昵称");
		click(modify, R.id.btnConfirm);
		waitForToast("修改成功");
		assertEquals("新昵称", User.getInstance().getNickName());
		assertEquals("新昵称", saved("mNickName"));
	}

	@Test
	public void bindIdRejectsAnInvalidNumberAndBindsAValidOne() {
		MainActivity main = launch();
		login(main, PHONE);
		LeftSettingAccountActivity account = drawer(main, R.id.btnnick);
		click(account, R.id.btUserId);
		LeftSettingBindIDActivity bind = next(account);
		type(bind, R.id.etBindId, "110105200102290010");
		click(bind, R.id.btnConfirm);
		assertEquals("身份证号码输入有误", ShadowToast.getTextOfLatestToast());
		type(bind, R.id.etBindId, "11010519491231002X");
		click(bind, R.id.btnConfirm);
		waitForToast("绑定成功");
		assertTrue(bind.isFinishing());
		assertEquals("true", saved("mId"));
		// Bringing the account screen back lets it show the new bound status.
		toFront(account);
		assertTrue(account.findViewById(R.id.tvUserIdNum).isShown());
		assertEquals("已绑定", text(account, R.id.tvUserIdNum));
	}

	@Test
	public void walletShowsBalancesAndTopUpsNeverPay() {
		MainActivity main = launch();
		login(main, PHONE);
		LeftSettingAliPayActivity wallet = drawer(main, R.id.btnWallet);
		assertEquals("￥ 20.00元", text(wallet, R.id.tvTotalMoneyNum));
		assertEquals("￥ 0.00元", text(wallet, R.id.tvPresentMoneyNum));
		assertEquals("￥ 10.00元", text(wallet, R.id.tvLeftMoneyNum));
		assertEquals("租车需要10.00元押金，请知晓", text(wallet, R.id.tvLeftMoneyTip));
		assertEquals("2张", text(wallet, R.id.tvTotalTicketNum));

		// Each pair is the typed amount and the toast it must produce: empty, above the 10000
		// limit, and zero.
		String[][] amounts = { { "", "请填写金额" }, { "10000.01", "金额不能大于10000元" }, { "0", "金额必须大于0元" } };
		for (String[] a : amounts) {
			type(wallet, R.id.etalipay, a[0]);
			click(wallet, R.id.btnAliPay);
			assertEquals(a[1], ShadowToast.getTextOfLatestToast());
		}
		type(wallet, R.id.etalipay, "50");
		click(wallet, R.id.btnAliPay);
		// A valid amount passes the checks, yet the top-up still ends in this toast.
		waitForToast("支付失败");

		click(wallet, R.id.btnWxPay);
		assertEquals("您还未安装微信", ShadowToast.getTextOfLatestToast());
		// Installing a package named com.tencent.mm in the shadow package manager makes the app
		// find WeChat.
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		Shadows.shadowOf(wallet.getPackageManager()).installPackage(wx);
		click(wallet, R.id.btnWxPay);
		// The app's msgApi is the test's API object, which keeps every PayReq it is sent.
		final List<PayReq> sent = ((StandInWXAPI) wallet.msgApi).getSentRequests();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sent.size() == 1;
			}
		});
		assertTrue(sent.get(0).prepayId.startsWith("wx"));
		assertEquals("Sign=WXpay", sent.get(0).packageValue);

		// The check button is found by its label, depth first through the window.
		findByText(wallet.getWindow().getDecorView(), "检查支付宝账户").performClick();
		waitForToast("检查结果为：false");
	}

	// ---- helpers ----

	private static RegisterFirstActivity loginScreen(MainActivity main) {
		click(main, R.id.btnLogin);
		return next(main);
	}

	/** Opens the side drawer and taps one of its buttons; the screen it opens, once the user info it asked for (0) is in. */
	private static <T extends Activity> T drawer(MainActivity main, int button) {
		// Opens the drawer first, then taps the button inside it.
		click(main, R.id.btnsetting);
		click(main, button);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the getUserInfo receive counter is one below its send counter, e.g.
				// 2 received against 3 sent.
				return UserCommand.ReceiveIndex.getUserInfo == UserCommand.SendIndex.getUserInfo - 1;
			}
		});
		// Extra settling lets the reply reach the screens before the opened one is built.
		settle();
		return next(main);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String startedFrom(Activity activity) {
		// Reads the latest started intent without removing it.
		return Shadows.shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
	}

	/** A column of the login the app saved in its database, or null when none is saved. */
	private static String saved(String column) {
		// Looks the table up in sqlite_master first, so a missing UserInfo table yields null
		// instead of a query on a table that does not exist.
		ArrayList<TAHashMap<String>> rows = App.getInstance().getSQLiteDatabasePool().getSQLiteDatabase()
				.query("SELECT * FROM sqlite_master WHERE name = 'UserInfo'", null);
		if (rows.isEmpty()) {
			return null;
		}
		rows = App.getInstance().getSQLiteDatabasePool().getSQLiteDatabase().query("SELECT * FROM UserInfo", null);
		// Only the first row is read.
		return rows.isEmpty() ? null : rows.get(0).get(column);
	}

	private static View findByText(View v, String text) {
		// Exact match on a Button's label; the first match in depth-first order wins, and null
		// comes back when none matches.
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A user another phone registered earlier: code, verification and settings straight to the server. */
	private static void registerOnServer(String phone, String nick) throws Exception {
		// Same order as the app: request a code, verify with it, then send the settings with the
		// code as password.
		post("api/user/request_code", "username", phone);
		String code = RentServer.codeFor(phone);
		post("api/user/verification", "username", phone, "code", code);
		post("api/user/setting", "username", phone, "password", code, "nickname", nick);
	}
}
