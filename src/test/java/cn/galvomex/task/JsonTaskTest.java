/*
 * Exercises JsonTask.doGetCode and JsonResultTask.doResult against a Recorder activity that logs
 * every callback as a string, so tests compare the list. Before each test a fresh Recorder is
 * built and HTTPS is turned off. The tests cover several rules: the per-command send throttle, set
 * by the HTTP_SEND_TIME window and the CommandTimequeu timestamps; the local error codes; the
 * shared disconnect counter for background commands; and how a reply's result value picks success
 * or fail.
 */
package cn.galvomex.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.galvomex.JobTest;
import cn.galvomex.activity.BaseActivity;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** JsonTask's send throttle and JsonResultTask's result codes, as the activity's callbacks get them. */
public class JsonTaskTest extends JobTest {

	/** A real BaseActivity that writes down the three callbacks instead of dispatching them to a command. */
	public static class Recorder extends BaseActivity {
		/**
		 * Kept in arrival order; tests compare its toString against an expected list.
		 */
		final List<String> got = new ArrayList<String>();

		@Override
		public void onHTTPConnectErrorCallBack(String cmdID, String reason) {
			got.add("error " + cmdID + " " + reason);
		}

		@Override
		public void onCommandSuccessCallBack(String cmdID, int resInt, Map<String, String> map) {
			got.add("success " + cmdID + " " + resInt);
		}

		@Override
		public void onCommandFailCallBack(String reason, String cmdID, int resInt, Map<String, String> map) {
			// Appends offline when the user's status is false, so the list shows whether the
			// failure logged the user out.
			got.add("fail " + cmdID + " " + resInt + " " + reason + (User.getInstance().getStatus() ? "" : " offline"));
		}
	}

	private Recorder activity;

	@Before
	public void buildActivity() {
		activity = Robolectric.buildActivity(Recorder.class).setup().get();
		App.getInstance().setisHttps(false);
	}

	/** Asks the server for the latest version (11); false when the throttle holds the send back. */
	private boolean send(String commandId) {
		// Values and keys are parallel arrays: command_id, username and index, in that order.
		return new JsonTask().doGetCode(activity, new String[] { commandId, "demoaccount", "0" },
				new String[] { "command_id", "username", "index" }, "api/app/lastest_version");
	}

	private void waitForCallbacks(final int count) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for at least count callbacks, then settles and asserts exact equality, so
				// a late extra callback still fails the test.
				return activity.got.size() >= count;
			}
		});
		settle();
		assertEquals(count, activity.got.size());
	}

	private static String secondsFromNow(int seconds) {
		// The long multiplier keeps a large seconds value from overflowing int.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
	}

	@Test
	public void throttleHoldsBackARepeatWithinTheCommandsWindowCappedBySERVER_TIMEOUT() {
		// no window by default: a repeat at once is sent
		assertTrue(send("11"));
		assertTrue(send("11"));
		// A 60 s window for command 11 is set here and put back to 0 in finally, so other tests
		// keep no window.
		Constant.HTTP_SEND_TIME[11] = 60000;
		try {
			assertFalse(send("11"));
			assertTrue(send("12")); // each command has its own slot
			App.CommandTimequeu[11] = secondsFromNow(-11); // past SERVER_TIMEOUT (10 s), shorter than the window
			assertTrue(send("11"));
			// The accepted send wrote a new time into the slot, so an immediate repeat is held
			// back again.
			assertFalse(send("11"));
			App.CommandTimequeu[11] = secondsFromNow(60); // clock set back
			assertTrue(send("11"));
		} finally {
			Constant.HTTP_SEND_TIME[11] = 0;
		}
		// held-back sends get no callback; every sent one gets the server's reply
		waitForCallbacks(5);
		// Five sends in all: four of command 11 and one of command 12.
		assertEquals(4, Collections.frequency(activity.got, "success 11 0"));
	}

	@Test
	public void localErrorCodesAndEveryThirdDisconnectOfBackgroundCommands() {
		App.getInstance().setclicked(true);
		// The id cannot be parsed, so the error callback carries a null command id.
		send("x"); // a command id that is no number fails before sending: -2
		new JsonResultTask().doResult(activity, -4, map("command_id", "14"));
		// The -4 code also clears the clicked flag set above.
		assertFalse(App.getInstance().getclicked());
		assertEquals("[error null 系统错误, error 14 操作太频繁，请稍候再试]", activity.got.toString());

		// no server there: -3; of the background commands 0, 18, 19, 20, 23, 24, 26 only every third
		// disconnect, counted together, reaches the activity
		String server = Constant.SERVERURL;
		// Nothing listens on port 1 of localhost, so every send fails to connect.
		Constant.SERVERURL = "localhost:1/";
		activity.got.clear();
		try {
			// 18 and 19 raise the count to 1 and 2 silently; 14 is no background command, so it is
			// not counted and reports at once. 23 is the third disconnect and reports, restarting
			// the count, so 24 leaves it at 1.
			fail("18", 1);
			fail("19", 2);
			fail("14", 0);
			fail("23", 0);
			fail("24", 1);
		} finally {
			Constant.SERVERURL = server;
		}
		assertEquals("[error 14 网络不给力, error 23 网络不给力]", activity.got.toString());
	}

	/** Sends a command that fails to connect; waits for the disconnect count, or for a callback when 0. */
	private void fail(String commandId, final int disconnectsAfter) {
		final int callbacks = activity.got.size();
		assertTrue(send(commandId));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Silent disconnects bring no callback, so for them the wait ends on the shared
				// counter instead.
				return activity.got.size() > callbacks
						|| disconnectsAfter > 0 && App.getInstance().getdisConnectNumber() == disconnectsAfter;
			}
		});
		settle();
	}

	@Test
	public void resultValuesPickSuccessOrFail() {
		launch();
		User.getInstance().setUserName("13800000003");
		User.getInstance().setStatus(User.mLoginStatus.LOGIN_DIRECT);
		String[][] replies = { { "0", "ok" }, { "30", "free" }, { "1", "失败" }, { "5", "验证码错误" }, { "abc", "?" },
				{ null, "none" }, { "3", "登录已失效" } };
		for (String[] reply : replies) {
			Map<String, String> map = map("command_id", "6");
			map.put("result", reply[0]);
			map.put("message", reply[1]);
			new JsonResultTask().doResult(activity, 200, map);
		}
		// Seven replies give six callbacks. Results 0 and 30 count as success, 1, 5 and 3 as fail.
		// Of the non-numeric "abc" and the null result, one gives success with code 100 and the
		// other no callback.
		assertEquals("[success 6 0, success 6 30, fail 6 1 失败, fail 6 5 验证码错误, success 6 100, "
				+ "fail 6 3 登录已失效 offline]", activity.got.toString());
		assertEquals("", User.getInstance().getUserName()); // 3: the account was reset
	}

	private static Map<String, String> map(String key, String value) {
		// A mutable map, so callers can add the result and message keys.
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		return map;
	}
}
