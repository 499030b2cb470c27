/*
 * Two lists back the screen: mCarRecordInfos holds the records copied from Cars, and
 * mRecordArrayList holds the rows built from them for the SimpleAdapter. refreshCarRecords
 * rebuilds both from Cars and calls geneItems, which builds a new adapter or notifies the old one
 * according to mIsRefresh. Pull-to-refresh and load-more each wait two seconds on mHandler, set
 * mIsRefresh, and ask UserCommand for a page keyed on the first or the last record's order id.
 */
package cn.galvomex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.view.XListView;

import com.ta.annotation.TAInjectView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of the user's car records, with pull-to-refresh and load-more. A tapped record is
 * kept in mSelectedCarRecord and opened in the detail screen.
 */
public class RightSelfCarRecordActivity extends BaseActivity implements XListView.IXListViewListener {
	@TAInjectView(id = R.id.tvNoRecord)
	TextView mTvNoRecord;
	@TAInjectView(id = R.id.btnBack)
	Button mBtnBack;
	/**
	 * The record shown by RightSelfCarRecordDetailActivity, set just before it is opened.
	 */
	public static Cars.CarRecord mSelectedCarRecord = null;
	private SimpleAdapter mSimpleAdapter;
	/**
	 * One map per record under the keys carNumber, carTime and carCost; the adapter holds this
	 * very list, so it is cleared and refilled in place.
	 */
	private ArrayList<HashMap<String, Object>> mRecordArrayList = new ArrayList<HashMap<String, Object>>();
	private XListView mListView;
	private Handler mHandler;
	/**
	 * Page size sent with each request.
	 */
	private int mPageItemNum = 8;
	/**
	 * Kept in the same order as the rows, so a row index selects its record.
	 */
	private ArrayList<Cars.CarRecord> mCarRecordInfos = new ArrayList<Cars.CarRecord>();
	/**
	 * true means refresh or first load, so a new adapter is built. false means load-more, so the
	 * existing adapter is notified and the footer text is set.
	 */
	private boolean mIsRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = (XListView) findViewById(R.id.lvCarRecord);
		LogUtil.i(this, "onCreate " + mListView);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list's header row comes before the records.
				int index = position - mListView.getHeaderViewsCount();
				// With one header, position 1 is index 0; taps outside the records, such as on the
				// header, fall out of range and are ignored.
				if (index >= 0 && index < mCarRecordInfos.size()) {
					mSelectedCarRecord = mCarRecordInfos.get(index);
					doActivity(R.layout.rightselfcarrecorddetail);
				}
			}
		});
		refreshCarRecords();
		// The cached list is shown first. The first request uses order id "-1" and direction 0.
		doGetCarRecords("-1", mPageItemNum, 0);
		mHandler = new Handler();
	}

	private void geneItems() {
		LogUtil.i(this, "geneItems " + mRecordArrayList.size());
		if (mRecordArrayList.size() == 0) {
			mTvNoRecord.setVisibility(View.VISIBLE);
		} else {
			mTvNoRecord.setVisibility(View.GONE);
			// A new adapter is also built when none exists yet, even on load-more.
			if (!mIsRefresh && mSimpleAdapter != null) {
				mSimpleAdapter.notifyDataSetChanged();
			} else {
				mSimpleAdapter = new SimpleAdapter(this, mRecordArrayList,
						R.layout.recordlist_items, new String[] { "carNumber", "carTime",
								"carCost" }, new int[] {
								R.id.tvLience, R.id.tvTime,
								R.id.tvTotalCostNum });
				mListView.setAdapter(mSimpleAdapter);
			}

			LogUtil.i(this, "geneItems " + mSimpleAdapter.getCount());

			// Load-more is allowed only when the cached list holds at least a page.
			if (mCarRecordInfos.size() < mPageItemNum) {
				// With the page size of 8, a cache of 5 records turns load-more off, and one of 8
				// or more turns it on.
				mListView.setPullLoadEnable(false);
			} else {
				mListView.setPullLoadEnable(true);
			}
			// The listener is attached only once rows exist.
			mListView.setXListViewListener(this);
		}
	}

	/**
	 * Public for callers outside this class; it changes the footer text only after a load-more.
	 */
	public void refreshFooter() {
		if (!mIsRefresh) {
			mListView.setFooterText();
		}
	}

	private void onLoad() {
		// Stops both indicators right after the request is sent, not when its answer arrives.
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After 2 s, refreshes from the newest record's order id with direction 0.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsRefresh = true;
				// With no records cached there is no order id to page from, so no request is sent.
				if (mCarRecordInfos != null && mCarRecordInfos.size() != 0) {
					Cars.CarRecord aCarRecord = mCarRecordInfos.get(0);
					doGetCarRecords(aCarRecord.orderId, mPageItemNum, 0);
					onLoad();
				}
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// After 2 s, loads from the oldest record's order id with direction 1.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsRefresh = false;
				if (mCarRecordInfos != null && mCarRecordInfos.size() != 0) {
					Cars.CarRecord aCarRecord = mCarRecordInfos.get(mCarRecordInfos
							.size() - 1);
					doGetCarRecords(aCarRecord.orderId, mPageItemNum, 1);
					onLoad();
				}
			}
		}, 2000);
	}

	/**
	 * Page size and direction travel as strings, for example 8 and 1 for a load-more.
	 */
	private void doGetCarRecords(String order_id, int num, int dir) {
		if (App.getInstance().getNetWorkStatus()) {
			UserCommand.getInstance().doGetUserRecords(this, order_id,
					Integer.toString(num), Integer.toString(dir));
		} else {
			makeToast("网络不给力");
		}
	}

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnBack:
					onBackPressed();
					break;
				}
			}
		};
		mBtnBack.setOnClickListener(onClickListener);
	}

	public void refreshCarRecords() {
		try {
			// A copy of Cars' list, so later changes to Cars show here only at the next call.
			mCarRecordInfos = (ArrayList<Cars.CarRecord>) Cars.getInstance().carRecordList.clone();
			// An empty cache leaves the rows and the no-record text as they are.
			if (mCarRecordInfos != null && mCarRecordInfos.size() != 0) {
				ArrayList<HashMap<String, Object>> recordsMap = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < mCarRecordInfos.size(); i++) {
					HashMap<String, Object> recordMap = new HashMap<String, Object>();
					recordMap.put("carNumber", "车牌号：" + mCarRecordInfos.get(i).carNumber);
					recordMap.put("carTime", DateUtil.getTimeLine(mCarRecordInfos.get(i).carSortTime));
					recordMap.put("carCost", mCarRecordInfos.get(i).carCost);
					recordsMap.add(recordMap);
				}
				// Rows are replaced only after every entry is built, so an exception leaves the
				// old rows in place.
				mRecordArrayList.clear();
				mRecordArrayList.addAll(recordsMap);
				geneItems();
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "refreshCarRecords  " + e);
		}
	}
}
