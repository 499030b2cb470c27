// Stand-in for the ThinkAndroid library (com.ta): the activity base class. Sets the layout named after
// the class (or the int extra "layout"), injects @TAInjectView fields, opens screens by layout and
// reports real connectivity changes.
package com.ta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.ta.annotation.TAInjectView;
import com.ta.util.netstate.TANetWorkUtil;

import java.lang.reflect.Field;
import java.util.Locale;

public class TAActivity extends Activity {

	private static final String LAYOUT_EXTRA = "layout";
	private static final String LAYOUTS_META = "layouts";

	private BroadcastReceiver mNetReceiver;
	/** The network type last reported (or found at creation); a delivery that keeps it is no change. */
	private TANetWorkUtil.netType mNetType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layout = getIntent().getIntExtra(LAYOUT_EXTRA, 0);
		if (layout == 0) {
			layout = getResources().getIdentifier(layoutName(getClass().getSimpleName()), "layout", getPackageName());
		}
		if (layout != 0) {
			setContentView(layout);
		}
		injectViews();
		onAfterSetContentView();
		registerNetReceiver();
	}

	protected void onAfterSetContentView() {
	}

	@Override
	protected void onDestroy() {
		if (mNetReceiver != null) {
			unregisterReceiver(mNetReceiver);
			mNetReceiver = null;
		}
		super.onDestroy();
	}

	public TAApplication getTAApplication() {
		return (TAApplication) getApplication();
	}

	public void back() {
		finish();
	}

	/**
	 * Opens the screen of this layout: the activity whose simple name minus "Activity", lower-cased, is
	 * the layout's name; else the activity whose meta-data "layouts" lists it, given the layout as the
	 * int extra "layout".
	 */
	public void doActivity(int layoutId) {
		String name = getResources().getResourceEntryName(layoutId);
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		ActivityInfo[] activities = info.activities;
		for (ActivityInfo activity : activities) {
			String simpleName = activity.name.substring(activity.name.lastIndexOf('.') + 1);
			if (layoutName(simpleName).equals(name)) {
				Intent intent = new Intent();
				intent.setClassName(this, activity.name);
				startActivity(intent);
				return;
			}
		}
		for (ActivityInfo activity : activities) {
			if (activity.metaData == null || activity.metaData.getString(LAYOUTS_META) == null) {
				continue;
			}
			for (String layout : activity.metaData.getString(LAYOUTS_META).split(",")) {
				if (layout.trim().equals(name)) {
					Intent intent = new Intent();
					intent.setClassName(this, activity.name);
					intent.putExtra(LAYOUT_EXTRA, layoutId);
					startActivity(intent);
					return;
				}
			}
		}
	}

	public void onConnect(TANetWorkUtil.netType type) {
	}

	public void onDisConnect() {
	}

	private static String layoutName(String simpleName) {
		if (simpleName.endsWith("Activity")) {
			simpleName = simpleName.substring(0, simpleName.length() - "Activity".length());
		}
		return simpleName.toLowerCase(Locale.US);
	}

	private void injectViews() {
		for (Class<?> cls = getClass(); cls != TAActivity.class && cls != null; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				TAInjectView inject = field.getAnnotation(TAInjectView.class);
				if (inject == null) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(this, findViewById(inject.id()));
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	private void registerNetReceiver() {
		mNetType = TANetWorkUtil.getAPNType(this);
		mNetReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TANetWorkUtil.netType type = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
						? TANetWorkUtil.netType.noneNet : TANetWorkUtil.getAPNType(context);
				if (type == mNetType) {
					return;
				}
				mNetType = type;
				if (type == TANetWorkUtil.netType.noneNet) {
					onDisConnect();
				} else {
					onConnect(type);
				}
			}
		};
		registerReceiver(mNetReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
