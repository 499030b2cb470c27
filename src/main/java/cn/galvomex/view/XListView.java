/*
 * Touch events resize a header row at position 0, and the list's own scroll events notice when the
 * footer row comes into view. The flags mPullRefreshing and mPullLoading gate the listener: once a
 * flag is set, no further onRefresh or onLoadMore fires until stopRefresh or stopLoadMore clears
 * it. Load-more also needs setPullLoadEnable(true), and the footer row exists only after
 * setAdapter.
 */
package cn.galvomex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvomex.activity.R;

/**
 * A ListView with a pull-to-refresh header (layout xlistview_header) and a load-more footer
 * (layout xlistview_footer).
 * Pulling down at the top past the header's height and letting go calls onRefresh; the header
 * stays open until stopRefresh. Tapping the footer, or scrolling a list longer than the screen to
 * its end, calls onLoadMore while load-more is enabled; the footer shows a spinner until
 * stopLoadMore.
 * The header is the list's first row, so item positions of the adapter start at 1.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Header height in dp that a pull must pass to refresh; also its height while refreshing. */
	private static final int HEADER_HEIGHT_DP = 60;
	/** The header follows the finger at this fraction of the drag. */
	private static final float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListViewListener;
	/**
	 * -1 means no gesture is being tracked; the next touch event of any kind restarts tracking
	 * from its raw Y.
	 */
	private float mLastY = -1;

	private View mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private View mHeaderProgress;
	/**
	 * Pixels: 60 dp times the screen density, e.g. 120 px at density 2.
	 */
	private int mHeaderThreshold;
	/**
	 * Set on a release past the threshold and cleared only by stopRefresh; while set, the header
	 * stays open and the pull hint is left alone.
	 */
	private boolean mPullRefreshing = false;

	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHint;
	private View mFooterProgress;
	private boolean mFooterAdded = false;
	private boolean mEnablePullLoad = false;
	/**
	 * Set by startLoadMore and cleared by stopLoadMore, setFooterText or setPullLoadEnable(true);
	 * while set, taps and scrolls to the end fire no further onLoadMore.
	 */
	private boolean mPullLoading = false;

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);

		// The header's content sits in a holder whose height follows the pull.
		LinearLayout headerHolder = new LinearLayout(context);
		// Inflated without a parent so that the holder's addView supplies LinearLayout params,
		// which getHeaderHeight and setHeaderHeight rely on.
		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		headerHolder.addView(mHeaderView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderThreshold = (int) (HEADER_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		// Not selectable, and as the first header it is row 0, so getFirstVisiblePosition() == 0
		// below means the header row is at the top.
		addHeaderView(headerHolder, null, false);
		setHeaderState(false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterContent.setVisibility(View.GONE);

		setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, after the rows, so that it stays the last row.
		if (!mFooterAdded) {
			mFooterAdded = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/** Shows the footer ("查看更多") and allows load-more, or hides the footer. */
	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Clears a pending load so the footer responds again even if stopLoadMore was never
			// called.
			mPullLoading = false;
			setFooterNormal("查看更多");
			mFooterContent.setVisibility(View.VISIBLE);
		} else {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
			setHeaderState(false);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterNormal("查看更多");
		}
	}

	/** The text after "上次更新时间：" in the header. */
	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/** Tells in the footer that a load-more brought nothing new. */
	public void setFooterText() {
		// Ends the loading state without stopLoadMore; load-more stays enabled, so a tap still
		// fires onLoadMore.
		mPullLoading = false;
		setFooterNormal("没有更多了");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose ACTION_DOWN never reached this method.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Only with the header row at the top: a downward move grows the header, and an upward
			// move shrinks it while it is open.
			if (getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
				// E.g. a 90 px drag grows the header by 50 px (90 / 1.8); negative results are
				// clamped to 0 by setHeaderHeight.
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RATIO));
				if (!mPullRefreshing) {
					mHeaderHint.setText(getHeaderHeight() > mHeaderThreshold ? "松开刷新数据" : "下拉刷新");
				}
				setSelection(0);
			}
			break;
		// Any other action, such as up or cancel, ends the gesture.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				// E.g. threshold 120: released at 130 a refresh starts and the header snaps to
				// 120; released at 100 it closes to 0. A refresh already running is not started
				// again.
				if (!mPullRefreshing && getHeaderHeight() > mHeaderThreshold) {
					mPullRefreshing = true;
					setHeaderState(true);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				// Open at the header's height while refreshing, closed otherwise.
				setHeaderHeight(mPullRefreshing ? mHeaderThreshold : 0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a list that does not fit on the screen loads more by being scrolled to its end.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && getFirstVisiblePosition() > 0
				&& getLastVisiblePosition() == getCount() - 1) {
			// getCount counts the header and footer rows too, so a last visible index of
			// getCount() - 1 means the footer row is shown; startLoadMore does the enable and busy
			// checks.
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void startLoadMore() {
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		// INVISIBLE keeps the hint's space, so the footer does not change size while the spinner
		// shows.
		mFooterHint.setVisibility(View.INVISIBLE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setFooterNormal(String text) {
		mFooterProgress.setVisibility(View.INVISIBLE);
		mFooterHint.setText(text);
		mFooterHint.setVisibility(View.VISIBLE);
	}

	private void setHeaderState(boolean refreshing) {
		if (refreshing) {
			mHeaderHint.setText("正在刷新...");
			mHeaderProgress.setVisibility(View.VISIBLE);
		} else {
			mHeaderHint.setText("下拉刷新");
			mHeaderProgress.setVisibility(View.INVISIBLE);
		}
	}

	private int getHeaderHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getLayoutParams();
		// Negative heights from upward drags become 0.
		lp.height = Math.max(height, 0);
		mHeaderView.setLayoutParams(lp);
	}
}
