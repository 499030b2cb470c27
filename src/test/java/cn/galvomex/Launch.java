/*
 * Starts RentServer, resolves the launcher activity through the package manager, builds it with
 * Robolectric, and runs the main looper for about two seconds of real time so early replies show
 * before the window's view tree is printed.
 */
package cn.galvomex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import rentserver.RentServer;

/**
 * Starts the app as Android does (launcher intent -> App -> launcher activity) with the stand-in
 * server up, and prints every shown TextView and Button of the window.
 * Run: mvn -q test -Dtest=Launch (a plain mvn test skips it).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		RentServer.start();
		android.content.Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("Application: " + context.getClass().getName() + ", screen: " + cls.getName());
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is GONE or INVISIBLE ends the walk for its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews too, so their labels print; empty texts are skipped.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		// Children are visited in order, depth first.
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
