/*
 * Shows BaseActivity's waiting dialog and closes it when hideProgress is called or when a delayed
 * runnable fires after SERVER_TIMEOUT. mActivity remembers which screen owns the dialog, and
 * mHandler, created once, carries the timeout.
 */
package cn.galvomex.utils;

import android.os.Handler;

import cn.galvomex.activity.BaseActivity;
import cn.galvomex.activity.R;
import cn.galvomex.constant.Constant;

/**
 * One waiting dialog at a time: BaseActivity's managed R.string.waiting dialog. It is hidden by
 * hideProgress or, at the latest, after Constant.SERVER_TIMEOUT milliseconds.
 */
public class ProgressUtil {

	private static BaseActivity mActivity = null;
	private static Handler mHandler = null;
	private static final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideProgress();
		}
	};

	public static void showProgressWithTime(BaseActivity activity) {
		// A dialog still up on another screen is closed first.
		if (mActivity != null && mActivity != activity) {
			hideProgress();
		}
		if (mHandler == null) {
			// Built on the first activity's main looper; all activities share that looper, so one
			// handler serves every screen.
			mHandler = new Handler(activity.getMainLooper());
		}
		// Cancels any pending timeout, so showing again restarts the full wait instead of closing
		// early.
		mHandler.removeCallbacks(mHideRunnable);
		mActivity = activity;
		activity.showDialog(R.string.waiting);
		mHandler.postDelayed(mHideRunnable, Constant.SERVER_TIMEOUT);
	}

	public static void hideProgress() {
		if (mHandler != null) {
			mHandler.removeCallbacks(mHideRunnable);
		}
		if (mActivity != null) {
			// removeDialog does nothing for a dialog that was never shown, or after the activity
			// was destroyed.
			mActivity.removeDialog(R.string.waiting);
			// Cleared so that repeated hides do nothing.
			mActivity = null;
		}
	}
}
