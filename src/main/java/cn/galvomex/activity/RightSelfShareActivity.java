/*
 * A lazily made singleton that builds a plain-text send intent with the app's name and starts it
 * through the system chooser. getInstance rebinds the context on every call, so showShareBoard
 * uses the context of the last getInstance.
 */
package cn.galvomex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Share board of the main screen: offers the app's share text to every app that takes a sent
 * text, through the system chooser. Not a screen of its own.
 */
public class RightSelfShareActivity {

	private static RightSelfShareActivity mShare = null;
	private Context mContext;

	private RightSelfShareActivity() {
	}

	/** The shared instance, bound to the context that shows the board. */
	public static RightSelfShareActivity getInstance(Context context) {
		if (mShare == null) {
			mShare = new RightSelfShareActivity();
		}
		mShare.mContext = context;
		return mShare;
	}

	public void showShareBoard() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, "我正在使用" + mContext.getString(R.string.app_name)
				+ "，快来试试吧！");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent chooser = Intent.createChooser(intent, "分享");
		// A context that is not an Activity can start an activity only in a new task, so the
		// chooser gets that flag as well.
		if (!(mContext instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(chooser);
	}
}
