/*
 * setLeftBehindContentView builds the panel once, adds it to the content frame and swaps the
 * drawer view inside it. toggleLeftDrawer and closeLeftSide only change the panel's visibility.
 * The toggle does nothing until a layout has been set, and mEnabled gates only opening.
 */
package cn.galvomex.activity;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left side drawer laid over the activity's content (android.R.id.content). The drawer view
 * takes four fifths of the screen width on a dimmed panel; tapping the dimmed part closes it.
 * The panel stays in the activity's view tree while closed (GONE), so activity.findViewById
 * reaches the drawer's views. No right side is ever set.
 */
public class SimpleSideDrawer {
	private Activity mActivity;
	private FrameLayout mLeftPanel;
	private View mLeftView;
	private int mLeftLayout;
	private boolean mEnabled = true;

	public SimpleSideDrawer(Activity activity) {
		this.mActivity = activity;
	}

	/**
	 * Inflates the layout as the left drawer and returns it. Setting the layout already shown
	 * returns the same view, so views added to it and its listeners stay.
	 */
	public View setLeftBehindContentView(int layout) {
		if (mLeftView != null && mLeftLayout == layout) {
			return mLeftView;
		}
		if (mLeftPanel == null) {
			mLeftPanel = new FrameLayout(mActivity);
			mLeftPanel.setBackgroundColor(0x80000000);
			mLeftPanel.setVisibility(View.GONE);
			mLeftPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeLeftSide();
				}
			});
			ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
			content.addView(mLeftPanel, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		} else {
			// A different layout replaces the old drawer view, and that view's listeners go with
			// it.
			mLeftPanel.removeAllViews();
		}
		// The panel is passed as parent only for the layout parameters; the view is added below
		// with its own size.
		mLeftView = LayoutInflater.from(mActivity).inflate(layout, mLeftPanel, false);
		// Touches on the drawer itself do not reach the dimmed panel behind it.
		mLeftView.setClickable(true);
		// On a screen 1080 pixels wide the drawer is 864 pixels wide.
		int width = mActivity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
		mLeftPanel.addView(mLeftView, new FrameLayout.LayoutParams(width,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		mLeftLayout = layout;
		return mLeftView;
	}

	public View getLeftBehindView() {
		return mLeftView;
	}

	/** Always null: no right drawer is set. */
	public View getRightBehindView() {
		return null;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/** A disabled drawer does not open on toggleLeftDrawer. */
	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	public void closeLeftSide() {
		if (mLeftPanel != null) {
			mLeftPanel.setVisibility(View.GONE);
		}
	}

	/** There is no right drawer, so nothing is open on the right. */
	public void closeRightSide() {
	}

	/** Opens the left drawer, or closes it when open. */
	public void toggleLeftDrawer() {
		if (mLeftPanel == null) {
			return;
		}
		if (mLeftPanel.getVisibility() == View.VISIBLE) {
			closeLeftSide();
		} else if (mEnabled) {
			// Brought to the front so views added to the content after the panel do not cover it.
			mLeftPanel.bringToFront();
			mLeftPanel.setVisibility(View.VISIBLE);
		}
	}
}
