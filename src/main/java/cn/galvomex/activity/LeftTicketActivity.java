/*
 * Shows the user's tickets in a pull-to-refresh list that can load further pages. refreshTickets
 * copies User's cached ticket list, turns each ticket into a row map of name, validity,
 * description, unit, value and colour, and hands the rows to geneItems. geneItems binds them
 * through a SimpleAdapter. onCreate shows the cache and then requests a first page. onRefresh and
 * onLoadMore each wait 2 seconds and then request from the first or last cached ticket id.
 * mIsRefresh, set by those callbacks, decides whether geneItems builds a new adapter or only
 * notifies the current one.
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class LeftTicketActivity extends BaseActivity implements XListView.IXListViewListener {
	@TAInjectView(id = R.id.btnBack)
    Button mBtnBack;
	@TAInjectView(id = R.id.tvNoRecord)
    TextView mTvNoRecord;
	
	/**
	 * Rows bound to the adapter. They are cleared and refilled in place, so an adapter kept across
	 * a load-more sees the new contents when notifyDataSetChanged is called.
	 */
	private ArrayList<HashMap<String, Object>> mTicketArrayList = new ArrayList<HashMap<String, Object>>();
	private XListView mListView;
	private SimpleAdapter mSimpleAdapter;
	/**
	 * Page size sent with every request. It is also the threshold for load-more, which is disabled
	 * while fewer tickets than this are cached.
	 */
	private int mPageItemNum = 8;
	private Handler mHandler;
	/**
	 * Snapshot taken in refreshTickets. Its first and last entries supply the ticket ids for
	 * refresh and load-more requests.
	 */
	private ArrayList<User.TicketInfo> mTicketRecordInfos = new ArrayList<User.TicketInfo>();
	/**
	 * When true, the next geneItems builds and sets a fresh adapter. onLoadMore sets it false so
	 * the existing adapter is only notified.
	 */
	private boolean mIsRefresh = true;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mListView = (XListView)findViewById(R.id.lvCarRecord);
		LogUtil.i(this, "onCreate " + mListView);
		refreshTickets();
		// Requests 8 tickets with id "-1" and direction 0, after whatever is already cached has
		// been shown.
		doGetTickets("-1", mPageItemNum, 0);
		mHandler = new Handler();
	}
	
	/**
	 * An empty row list only shows the no-record label. Otherwise load-more is enabled only for a
	 * full page, e.g. 5 cached of 8 disables it and 8 of 8 enables it.
	 */
	private void geneItems() {
		LogUtil.i(this, "geneItems " + mTicketArrayList.size());
		if(mTicketArrayList.size() != 0){
			mTvNoRecord.setVisibility(View.GONE);
			if (!mIsRefresh && mSimpleAdapter != null) 
			{
				mSimpleAdapter.notifyDataSetChanged();
			}
			else
			{
				// The key array and view id array are paired by position, so "top" fills ivTop,
				// "value" fills tvValue and so on; both arrays must keep the same order.
				mSimpleAdapter = new SimpleAdapter(this, mTicketArrayList, R.layout.ticketlist_items, 
						new String[] {"top", "bottom", "value", "type", "name", "time", "description"},
	                    new int[] {R.id.ivTop, R.id.ivBottom, R.id.tvValue, R.id.tvType, R.id.tvName, R.id.tvTime, R.id.tvDescription});
				mListView.setAdapter(mSimpleAdapter);
			}
			LogUtil.i(this, "geneItems " + mSimpleAdapter.getCount());
			if (mTicketRecordInfos.size() < mPageItemNum)
			{
				mListView.setPullLoadEnable(false);
			}
			else
			{
				mListView.setPullLoadEnable(true);
			}
			// The pull listener is registered only here, so refresh and load-more callbacks start
			// once at least one row exists.
			mListView.setXListViewListener(this);
		}else{
			mTvNoRecord.setVisibility(View.VISIBLE);
		}
	}

	public void refreshFooter(){
		// The footer text is only changed after a load-more, not after a refresh.
		if (!mIsRefresh){
			mListView.setFooterText();
		}
	}
	
	private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        // Ends both the refresh and the load-more indicator and sets the last-refresh label.
        mListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mIsRefresh = true;
				// With an empty snapshot nothing is requested and onLoad is not called from here.
				if( mTicketRecordInfos != null && mTicketRecordInfos.size() != 0){
					User.TicketInfo aTicketInfo = mTicketRecordInfos.get(0);
					// Uses the first cached ticket's id with direction 0, the same direction as
					// the first load.
					doGetTickets(aTicketInfo.mTicketId, mPageItemNum, 0);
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
				if(mTicketRecordInfos != null && mTicketRecordInfos.size() != 0){
					// Uses the id of the last cached ticket with direction 1.
					User.TicketInfo aTicketInfo = mTicketRecordInfos.get(mTicketRecordInfos.size() - 1);
					doGetTickets(aTicketInfo.mTicketId, mPageItemNum, 1);
					onLoad();
				}
				
			}
		}, 2000);
	}
	
	private void doGetTickets(String order_id, int num, int dir) {
		// Without network a toast is shown and no request is made.
		if(App.getInstance().getNetWorkStatus()){
			UserCommand.getInstance().doGetTicket(this, order_id, Integer.toString(num), Integer.toString(dir));
		}else{
			this.makeToast("网络不给力");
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
                    default:
                        break;
                }
            }
        };

        mBtnBack.setOnClickListener(onClickListener);
    }
	
	public void refreshTickets() {
		try{
			// ArrayList.clone makes a shallow copy, so later additions or removals in User's list
			// do not change this snapshot, while the TicketInfo objects stay shared.
			mTicketRecordInfos = (ArrayList<User.TicketInfo>)User.getInstance().userTicketList.clone();
			if( mTicketRecordInfos != null && mTicketRecordInfos.size() != 0){
				ArrayList<HashMap<String, Object>> ticketsMap = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < mTicketRecordInfos.size(); i++)
				{
					HashMap<String, Object> ticketMap = new HashMap<String, Object>();
					ticketMap.put("name",mTicketRecordInfos.get(i).mTicketName);
					ticketMap.put("time", "有效期：至"+mTicketRecordInfos.get(i).mvalidto);
					ticketMap.put("description",mTicketRecordInfos.get(i).mdescription);
					// A non-numeric mtype throws and lands in the catch below, before
					// mTicketArrayList is touched. A type outside 0 to 3 gives a row with no
					// "type" or "value" entry.
					switch(Integer.parseInt(mTicketRecordInfos.get(i).mtype)){
						case 0:
							ticketMap.put("type","元");
							ticketMap.put("value", mTicketRecordInfos.get(i).mTicketValue);
							break;
						case 1:
							// value is stored in minutes, shown in hours
							ticketMap.put("type","小时");
							DecimalFormat decimalFormat=new DecimalFormat("0.0");
							// E.g. "90" gives 90 / 60 = 1.5, shown as "1.5"; "100" gives 1.666…,
							// shown as "1.7".
							ticketMap.put("value", decimalFormat.format(Float.parseFloat(mTicketRecordInfos.get(i).mTicketValue) / 60.0));
							break;
						case 2:
							ticketMap.put("type","次");
							ticketMap.put("value", mTicketRecordInfos.get(i).mTicketValue);
							break;
						case 3:
							ticketMap.put("type","公里");
							ticketMap.put("value", mTicketRecordInfos.get(i).mTicketValue);
							break;
						default:
							break;
					}
					// Only the exact string "true" picks the green drawable; any other value picks
					// grey.
					if (mTicketRecordInfos.get(i).mvalid.equals("true")){
						ticketMap.put("top", R.drawable.ticket_green);
						ticketMap.put("bottom", R.drawable.ticket_green);
					}else{
						ticketMap.put("top", R.drawable.ticket_grey);
						ticketMap.put("bottom", R.drawable.ticket_grey);
					}
					ticketsMap.add(ticketMap);
				}
				
				// Reached only for a non-empty snapshot. An empty one keeps the previous rows and
				// does not call geneItems.
				mTicketArrayList.clear();
				mTicketArrayList.addAll(ticketsMap);
				geneItems();
			}
		}catch(Exception e){
			// Errors go to the error file and the log, and the list keeps what it last showed.
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "refreshTickets  " + e);
		}
	}
}
