/*
 * Checks two stores the app keeps: the address search history, ordered by each entry's time
 * string, and the saved user record. For the user it checks that the record survives process
 * restarts and makes the next launch start logged in. Each test launches MainActivity first, since
 * the stores are read and written through it.
 */
package cn.galvomex.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import cn.galvomex.JobTest;
import cn.galvomex.activity.MainActivity;
import cn.galvomex.activity.R;
import cn.galvomex.app.model.SearchHistroy.AddrInfo;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Search history and the user store, both on the app's database from App's pool. */
public class StoreJobsTest extends JobTest {

	@Test
	public void searchHistoryKeepsAddressesAndGivesNewestByTime() {
		MainActivity main = launch();
		SearchHistroy history = SearchHistroy.getInstance();
		// An empty history gives null, not an empty string.
		assertNull(history.getAddr(main));
		assertTrue(history.addAddr(main, new AddrInfo("北京西站", "2015-06-01 09:00:00")));
		assertTrue(history.addAddr(main, new AddrInfo("国贸", "2015-06-01 10:30:00")));
		assertTrue(history.addAddr(main, new AddrInfo("望京", "2015-05-31 23:59:59")));
		// Newest by time, not by insertion: 10:30 beats 09:00 and the previous day's entry added
		// last.
		assertEquals("国贸", history.getAddr(main));
		assertTrue(history.deleteAddr(main));
		assertNull(history.getAddr(main));
	}

	@Test
	public void savedUserRoundTripsAndRestartRestoresLogin() throws Exception {
		ActivityController<MainActivity> first = start();
		login(first.get(), "13800000043"); // addUser on registration
		User.getInstance().setNickName("小明");
		User.getInstance().setLevel("3");
		assertTrue(User.getInstance().updataUser(first.get()));
		processRestarts();
		assertTrue(User.getInstance().getUserInfo(first.get()));
		assertEquals("小明", User.getInstance().getNickName());
		assertEquals("3", User.getInstance().getLevel());

		// the next launch: a new process reads the saved user in MainActivity.onCreate
		first.pause().stop().destroy();
		processRestarts();
		MainActivity main = start().get();
		assertEquals("13800000043", User.getInstance().getUserName());
		assertTrue(main.findViewById(R.id.btnsetting).isShown());
		assertFalse(main.findViewById(R.id.btnLogin).isShown());

		assertTrue(User.getInstance().deleteUser(main, "13800000043"));
		processRestarts();
		// After the delete, getUserInfo reports no saved user.
		assertFalse(User.getInstance().getUserInfo(main));
	}

	/** Launches from the launcher intent, keeping the controller to end the activity later. */
	private ActivityController<MainActivity> start() {
		// Starting from the launcher intent makes the activity begin as it would from the home
		// screen.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return controller;
	}
}
