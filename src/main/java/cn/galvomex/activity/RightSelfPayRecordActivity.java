/*
 * Shows the user's payment records in a pull-to-refresh, load-more list. refreshPayCharges copies
 * User.userChargeList, turns each PayInfo into a row map and calls geneItems, which binds the rows
 * to a SimpleAdapter or shows the no-record label. onCreate first renders whatever list is cached,
 * then requests the first page with order id "-1". onRefresh and onLoadMore wait two seconds, then
 * request a page anchored on the first or last record's order id with direction 0 or 1. mIsRefresh
 * decides whether geneItems rebuilds the adapter or only notifies it.
 */
package cn.galvomex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.view.XListView;

import com.ta.annotation.TAInjectView;

import java.util.ArrayList;
import java.util.HashMap;

public class RightSelfPayRecordActivity extends BaseActivity implements XListView.IXListViewListener {
	@TAInjectView(id = R.id.tvNoRecord)
	TextView mTvNoCharges;
	@TAInjectView(id = R.id.btnBack)
	Button mBtnBack;
	private SimpleAdapter mSimpleAdapter;
	/**
	 * The adapter's backing list; it is refilled in place so an existing adapter sees new rows.
	 */
	private ArrayList<HashMap<String, Object>> mChargesArrayList = new ArrayList<HashMap<String, Object>>();
	private XListView mListView;
	private Handler mHandler;
	/**
	 * Page size sent with each request and used to decide whether load-more stays enabled.
	 */
	private int mPageItemNum = 8;
	private ArrayList<User.PayInfo> mPayRecordInfos = new ArrayList<User.PayInfo>();
	/**
	 * True for the first load and after a refresh, false after load-more; geneItems and
	 * refreshFooter read it.
	 */
	private boolean mIsRefresh = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = (XListView) findViewById(R.id.lvCarRecord);
		LogUtil.i(this, "onCreate " + mListView);
		refreshPayCharges();
		doGetCharges("-1",mPageItemNum,0);
		mHandler = new Handler();
	}

	private void geneItems() {
		LogUtil.i(this, "geneItems " + mChargesArrayList.size());
		if(mChargesArrayList.size() == 0){
			mTvNoCharges.setVisibility(View.VISIBLE);
		}else{
			mTvNoCharges.setVisibility(View.GONE);
			// After load-more, the existing adapter is notified; otherwise a new adapter replaces
			// it, which resets the list.
			if (!mIsRefresh && mSimpleAdapter != null) {
				mSimpleAdapter.notifyDataSetChanged();
			} else {
				mSimpleAdapter = new SimpleAdapter(this, mChargesArrayList,
						R.layout.payrecordlist_items, new String[] { "payTradeNo", "payTime",
								"payFee" }, new int[] {
								R.id.tvLience, R.id.tvTime,
								R.id.tvTotalCostNum });
				mListView.setAdapter(mSimpleAdapter);
			}

			LogUtil.i(this, "geneItems " + mSimpleAdapter.getCount());

			// Compares the total number of records held, not the last page: with 8 per page, 5
			// records disable load-more and 16 enable it.
			if (mPayRecordInfos.size() < mPageItemNum) {
				mListView.setPullLoadEnable(false);
			} else {
				mListView.setPullLoadEnable(true);
			}
			mListView.setXListViewListener(this);
		}
		
	}

	
	public void refreshFooter() {
		// Footer text is set only when the last action was load-more.
		if (!mIsRefresh) {
			mListView.setFooterText();
		}
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsRefresh = true;
				// With no records held, nothing is requested and onLoad is not called.
				if(mPayRecordInfos != null && mPayRecordInfos.size() != 0){
					User.PayInfo aPayInfo = mPayRecordInfos.get(0);
					// Uses the first record's order id with direction 0 to ask for records on the
					// refresh side.
					doGetCharges(aPayInfo.mOrderId,mPageItemNum,0);
					// Indicators stop as soon as the request is issued, not when its response
					// arrives.
					onLoad();
				}
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsRefresh = false;
				if(mPayRecordInfos != null && mPayRecordInfos.size() != 0){
					// Uses the last record's order id with direction 1 to fetch the next page.
					User.PayInfo aPayInfo = mPayRecordInfos.get(mPayRecordInfos
							.size() - 1);
					doGetCharges(aPayInfo.mOrderId, mPageItemNum,1);
					onLoad();
				}
				
			}
		}, 2000);
	}

	
	/**
	 * num and dir are sent as strings.
	 */
	private void doGetCharges(String order_id, int num, int dir) {
		// When offline, a toast is shown and no request is made.
		if (App.getInstance().getNetWorkStatus()) {
			UserCommand.getInstance().doGetUserPay(this, order_id,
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

	public void refreshPayCharges() {
		try {
			// ArrayList.clone is shallow: the list is copied, but its PayInfo objects are shared
			// with User.
			mPayRecordInfos = (ArrayList<User.PayInfo>) User.getInstance().userChargeList.clone();
			// When the user list is empty, geneItems is not called and the screen keeps its
			// previous rows and label.
			if(mPayRecordInfos != null && mPayRecordInfos.size() != 0){
				ArrayList<HashMap<String, Object>> chargesMap = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < mPayRecordInfos.size(); i++) {
					HashMap<String, Object> payMap = new HashMap<String, Object>();
					// Splits on a single space and keeps only the first part, so "A B" shows "A",
					// and a value without a space is kept whole.
					String[] strs = mPayRecordInfos.get(i).mOrderTime
							.split("[ ]");
					payMap.put("payTradeNo", "订单号："+mPayRecordInfos.get(i).mOrderTradeNo);
					payMap.put("payTime", strs[0]);
					payMap.put("payFee", mPayRecordInfos.get(i).mOrderFee);
					chargesMap.add(payMap);
				}
				// Clearing and refilling the same list object keeps any adapter already bound to
				// it valid.
				mChargesArrayList.clear();
				mChargesArrayList.addAll(chargesMap);
				geneItems();
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "refreshPayCharges  " + e);
		}
	}
}
