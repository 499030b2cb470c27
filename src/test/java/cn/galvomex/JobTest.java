/*
 * Each test gets a running, emptied RentServer, server addresses optionally taken from system
 * properties, and cleared static app state, then drives screens through Robolectric. The helpers
 * share one timing model: server replies arrive on other threads, so settle and waitFor alternate
 * real sleeps with runs of the main looper, while advance moves the looper's clock for timers.
 * Screens are followed by taking the intent a screen started and building that activity. login
 * chains these in order: request a code, verify it, set a nickname, and bring the main screen
 * back.
 */
package cn.galvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvomex.activity.MainActivity;
import cn.galvomex.activity.R;
import cn.galvomex.activity.RegisterFirstActivity;
import cn.galvomex.activity.RegisterSecondActivity;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import rentserver.RentServer;

/**
 * Base of the job tests: the stand-in server is up and empty, the app's singletons start anew, and
 * the app is launched from its launcher intent as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	/** The app keeps its state in singletons; a new test starts from a fresh process's state. */
	private static final String[] SINGLETONS = { "cn.galvomex.app.model.User", "cn.galvomex.app.model.Cars",
			"cn.galvomex.app.model.Notify", "cn.galvomex.app.model.SearchHistroy",
			"cn.galvomex.app.command.RentCommand", "cn.galvomex.app.command.UserCommand",
			"cn.galvomex.state.RentContext", "cn.galvomex.state.FreeState", "cn.galvomex.state.FindState",
			"cn.galvomex.state.OrderState", "cn.galvomex.state.DriveState",
			"cn.galvomex.map.BaiduMapLoc", "cn.galvomex.activity.MainActivity",
			"cn.galvomex.activity.LeftSettingAliPayActivity", "cn.galvomex.activity.RightSelfShareActivity" };

	@Before
	public void freshState() throws Exception {
		// -Dserverurl=localhost:PORT/ -Dserverurls=localhost:PORT/ let several test runs share a machine
		Constant.SERVERURL = System.getProperty("serverurl", Constant.SERVERURL);
		Constant.SERVERURLs = System.getProperty("serverurls", Constant.SERVERURLs);
		// Reset right after start, so data from earlier tests does not leak into this one.
		RentServer.start();
		RentServer.reset();
		processRestarts();
		// App is not in SINGLETONS, and arrays and Strings are skipped there anyway, so these
		// statics are reset by hand.
		Arrays.fill(App.CommandTimequeu, null);
		App.HelpPhone = "";
		App.isFromMain = false;
	}

	/** As in a new process: the app's singletons start anew; the database and the server keep their state. */
	protected static void processRestarts() throws Exception {
		for (String name : SINGLETONS) {
			// Class.forName loads and initialises the class if needed; getDeclaredFields sees only
			// the class's own fields, not inherited ones.
			for (Field f : Class.forName(name).getDeclaredFields()) {
				int m = f.getModifiers();
				// Only static, non-final reference fields are nulled: primitives cannot hold null,
				// finals cannot be set, and arrays, enums and Strings keep their values.
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
						&& !f.getType().isArray() && !f.getType().isEnum() && f.getType() != String.class) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Starts the app from the launcher intent and lets its first replies arrive. */
	protected MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs the activity through create, start and resume to a visible window, with the
		// launcher intent as its intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		settle();
		return main;
	}

	/** Registers and logs in a new user through the login screens, back on the main screen. */
	protected static void login(MainActivity main, String phone) {
		click(main, R.id.btnLogin);
		RegisterFirstActivity first = next(main);
		((EditText) first.findViewById(R.id.etPhone)).setText(phone);
		click(first, R.id.btnCode);
		// The code is read from the server only after the app reports it sent.
		waitForToast("验证码短信已发送");
		((EditText) first.findViewById(R.id.etEnterCode)).setText(RentServer.codeFor(phone));
		click(first, R.id.btnLogin);
		// Verification replies asynchronously, so the next screen is known only once its intent is
		// queued.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Shadows.shadowOf(first).peekNextStartedActivity() != null;
			}
		});
		RegisterSecondActivity second = next(first);
		((EditText) second.findViewById(R.id.etEnterNick)).setText("tester");
		click(second, R.id.btnConfirm);
		waitForToast("设置成功");
		assertEquals(phone, User.getInstance().getUserName());
		// the main screen (singleTask) comes back to the front
		Intent back = Shadows.shadowOf(second).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		// Clears the main screen's started intents so a later next(main) does not pick up one from
		// this login.
		Shadows.shadowOf(main).clearNextStartedActivities();
		toFront(main);
	}

	/** The screen comes back to the front, as when the screens above it are closed. */
	protected static void toFront(Activity activity) {
		// Pause then resume, so the activity runs the callbacks it gets when it is uncovered.
		new Instrumentation().callActivityOnPause(activity);
		new Instrumentation().callActivityOnResume(activity);
		settle();
	}

	/** The phone's GPS has a last fix there (micro-degrees), as Android's LocationManager gives it. */
	protected static void standAt(int latitude, int longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		// E.g. 31500000 becomes 31.5 degrees.
		fix.setLatitude(latitude / 1e6);
		fix.setLongitude(longitude / 1e6);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** A request to the server from another client (a second phone, the web): name/value pairs; the reply. */
	protected static JSONObject post(String path, String... fields) throws Exception {
		JSONObject body = new JSONObject();
		// Fields come in name/value pairs; an odd count fails at fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			body.put(fields[i], fields[i + 1]);
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + Constant.SERVERURL + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		c.getOutputStream().write(body.toString().getBytes("UTF-8"));
		// A non-200 reply fails the test before the body is read.
		assertEquals(200, c.getResponseCode());
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Runs the main looper for a while of real time, so that server replies are handled. */
	protected static void settle() {
		// About 300 ms of real time: thirty idles each followed by a 10 ms sleep, then one more
		// idle for whatever arrived during the last sleep.
		for (int i = 0; i < 30; i++) {
			ShadowLooper.idleMainLooper();
			sleep(10);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper until the condition holds (at most ten seconds). */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// A condition already true returns at once; otherwise the deadline is checked before
			// each idle-and-sleep round.
			while (!condition.call()) {
				assertTrue("condition not reached in time", System.currentTimeMillis() < end);
				ShadowLooper.idleMainLooper();
				sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the app's clock run on, firing its timers. */
	protected static void advance(long millis) {
		// Moves the looper's clock forward and runs the tasks that fall due, then settles for the
		// replies those tasks ask for.
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
		settle();
	}

	protected static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Compares with the most recent toast only, whichever step showed it.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The activity the app started last from the given one, built and shown. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from) {
		// Removes that intent from the record, so each started screen is returned once.
		Intent started = Shadows.shadowOf(from).getNextStartedActivity();
		assertTrue("no screen was opened", started != null);
		try {
			// The caller's T must match the started class, or a ClassCastException follows at the
			// caller.
			Class<T> cls = (Class<T>) Class.forName(started.getComponent().getClassName());
			// Built with the started intent itself, so the new screen sees its extras.
			T activity = Robolectric.buildActivity(cls, started).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void click(Activity activity, int id) {
		View v = activity.findViewById(id);
		// isShown requires the view and all its ancestors to be visible.
		assertTrue("view not shown", v.isShown());
		v.performClick();
		settle();
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching the exception cleared.
			Thread.currentThread().interrupt();
		}
	}
}
