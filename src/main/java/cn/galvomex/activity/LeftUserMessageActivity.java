/*
 * Shows the user's messages as cards, each with an optional downloaded image and an optional
 * "more" line. refreshMessage copies User's cached message list, sizes img to match, shows a
 * progress indicator and starts Task. Task downloads every image in the background, then sends
 * message 0 to handler. On the main thread handler sets the no-record label, builds cards with
 * getItems, installs a CardAdapter and hides the progress. The index i refers to the same message
 * in mUserMessageInfos, img, the card list and the list position. Tapping a message with a
 * non-empty msgUrl stores it in mSelectedMessage and opens the detail layout.
 */
package cn.galvomex.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ProgressUtil;
import cn.galvomex.view.BaseCard;
import cn.galvomex.view.Card;

import com.ta.annotation.TAInjectView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LeftUserMessageActivity extends BaseActivity {
	@TAInjectView(id = R.id.btnBack)
    Button mBtnBack;
	@TAInjectView(id = R.id.tvNoRecord)
    TextView mTvNoRecord;
	
	/**
	 * Only its size is read, by handler, to choose the no-record label. The cards themselves come
	 * from mUserMessageInfos.
	 */
	private ArrayList<HashMap<String, Object>> mMessageArrayList = new ArrayList<HashMap<String, Object>>();
	private ListView mListView;
	private CardAdapter mAdapter;
	private int mPageItemNum = 100;
	private ArrayList<User.MessageItems> mUserMessageInfos = new ArrayList<User.MessageItems>();
	/**
	 * Static, and set on an item tap just before the detail layout is opened.
	 */
	public static User.MessageItems mSelectedMessage = null;
	/**
	 * One slot per message, in the same order as mUserMessageInfos. A slot stays null when there
	 * is no URL or the download fails.
	 */
	private Bitmap[] img;
	private int imgIndex;
	Bitmap bitmap;
	
	/**
	 * Created during activity construction, so handleMessage runs on the main thread, where view
	 * and adapter updates must happen. Only what 0 is handled.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(mMessageArrayList.size() != 0){
					mTvNoRecord.setVisibility(View.GONE);
				}else{
					mTvNoRecord.setVisibility(View.VISIBLE);
				}
				
				// Cards are rebuilt from the current snapshot and img on every message 0.
				mAdapter = new CardAdapter(LeftUserMessageActivity.this, getItems());
				mListView.setAdapter(mAdapter);
	            
				ProgressUtil.hideProgress();
				break;
			default:
				break;
			}
		}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// imgIndex is reset before any Task writes it.
		imgIndex = 0;
		mListView = (ListView)findViewById(R.id.lvCarRecord);
		refreshMessage();
		// Messages are fetched only when App.isFromMain is set, up to 100 at a time with dir 1.
		// Otherwise only the cached list is shown.
		if (App.isFromMain)
		{
			doGetMsg("-1", mPageItemNum, 1);
		}	
	}
	
	private void doGetMsg(String order_id, int num, int dir) {
		if(App.getInstance().getNetWorkStatus()){
			UserCommand.getInstance().doGetUserMessage(this, order_id, Integer.toString(num), Integer.toString(dir));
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
	
	public void refreshMessage() {
		try{
			// A shallow copy, so list changes in User after this point are not seen. The
			// MessageItems objects are shared.
			mUserMessageInfos = (ArrayList<User.MessageItems>)User.getInstance().userMessageList.clone();
			if( mUserMessageInfos != null && mUserMessageInfos.size() != 0){
				ArrayList<HashMap<String, Object>> messageMap = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < mUserMessageInfos.size(); i++)
				{
					HashMap<String, Object> msgMap = new HashMap<String, Object>();
					msgMap.put("msgTitle",mUserMessageInfos.get(i).msgTitle);
					msgMap.put("msgTime",mUserMessageInfos.get(i).msgDateTime);
					msgMap.put("msgImgUrl",mUserMessageInfos.get(i).msgImgUrl);
					msgMap.put("msgUrl",mUserMessageInfos.get(i).msgUrl);
					msgMap.put("msgMore",mUserMessageInfos.get(i).msgMore);
					msgMap.put("msgContent",mUserMessageInfos.get(i).msgContent);
					messageMap.add(msgMap);
				}
				
				mMessageArrayList.clear();
				mMessageArrayList.addAll(messageMap);
				// Sized before Task starts, so every index doInBackground writes already exists.
				img = new Bitmap[mUserMessageInfos.size()];
				// The progress is hidden only in handler case 0, which runs after Task finishes.
				ProgressUtil.showProgressWithTime(this);
				new Task().execute();
			}
		}catch(Exception e){
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "refreshMessage  " + e);
		}
	}
	
	/**
	 * Returns null for a null or empty URL, for any exception, or when the stream cannot be
	 * decoded. Only a 6-second connect timeout is set here.
	 */
	public static Bitmap getHttpBitmap(String url) {
		Bitmap bitmap = null;
		try {
			if(url != null && ! url.equals("")){
				HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
				//设置超时间为6秒
				conn.setConnectTimeout(6000);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				//连接
				conn.connect();
				// 得到数据流
				InputStream is = conn.getInputStream();
				// 解析得到图片
				bitmap = BitmapFactory.decodeStream(is);
				// 关闭数据流
				is.close();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	    //返回得到的图片
		return bitmap;
	}
	
	private List<Card> getItems() {
		List<Card> mCards = new ArrayList<Card>();
		for (int i = 0; i < mUserMessageInfos.size(); i++){
			Card mCard = new Card(img[i],
					mUserMessageInfos.get(i).msgContent,
					mUserMessageInfos.get(i).msgTitle,
					mUserMessageInfos.get(i).msgDateTime);
			// The "more" sub-card is added only when msgMore is present and msgUrl is non-empty.
			// getView checks the same condition before reading getSubCards().get(0).
			if (mUserMessageInfos.get(i).msgMore != null && mUserMessageInfos.get(i).msgUrl != null && !mUserMessageInfos.get(i).msgUrl.equals("")){
				BaseCard moreCard = new BaseCard(null,
						mUserMessageInfos.get(i).msgMore);
	            mCard.appendCard(moreCard);
			}
			
			mCards.add(mCard);
		}
		
        // Set again each time getItems runs. position indexes mUserMessageInfos directly, which
        // works because cards are added in the same order.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a non-empty msgUrl the message is still stored, but no screen opens.
				mSelectedMessage = mUserMessageInfos.get(position);
				if(mSelectedMessage != null && mSelectedMessage.msgUrl != null && ! mSelectedMessage.msgUrl.equals(""))
				{
					doActivity(R.layout.leftusermessagedetail);
				}
			}
		});
        return mCards;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
    
    class CardAdapter extends BaseAdapter {
        private Context mContext;
        private List<Card> mCards;

        public CardAdapter(Context context, List<Card> cards) {
            this.mContext = context;
            this.mCards = cards;
        }

        @Override
        public int getCount() {
            return mCards.size();
        }

        @Override
        public Object getItem(int position) {
            return mCards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.message_item, null);
            ImageView ivPic = (ImageView) view.findViewById(R.id.img);
            
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            ViewGroup.LayoutParams lp = ivPic.getLayoutParams();
            // The image always spans the full screen width.
            lp.width = screenWidth;
            if(mCards.get(position).getBitmap() == null){
            	// Without a bitmap the height wraps, so the row does not reserve a blank image
            	// area.
            	lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }else{
            	// Integer division happens first: 1080 / 9 = 120, times 5 = 600; 1000 / 9 = 111,
            	// times 5 = 555.
            	lp.height = screenWidth / 9 * 5;
            }
            ivPic.setLayoutParams(lp);
            ivPic.setMaxWidth(screenWidth);
            ivPic.setMaxHeight(screenWidth / 9 * 5);
            ivPic.setImageBitmap(mCards.get(position).getBitmap());
            
            TextView tvContent = (TextView) view.findViewById(R.id.msg_content);
            tvContent.setText(mCards.get(position).getDescription());
            TextView tvTitle = (TextView) view.findViewById(R.id.msg_title);
            tvTitle.setText(mCards.get(position).getTitle());
            TextView tvDate = (TextView) view.findViewById(R.id.msg_date);
            tvDate.setText(mCards.get(position).getDate());
            // The same condition as in getItems, so the sub-card read below exists whenever this
            // branch runs.
            if (mUserMessageInfos.get(position).msgMore != null && mUserMessageInfos.get(position).msgUrl != null && !mUserMessageInfos.get(position).msgUrl.equals(""))
            {
            	TextView tvMore = (TextView) view.findViewById(R.id.msg_more);
            	tvMore.setText(mCards.get(position).getSubCards().get(0).getDescription());
            }
            else
            {
            	// Without a "more" entry, both view1 and the more row are hidden.
            	view.findViewById(R.id.view1).setVisibility(View.GONE);
            	view.findViewById(R.id.llmsgmore).setVisibility(View.GONE);
            }
            return view;
        }
    }
    
    class Task extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			// Runs off the main thread and writes img, imgIndex and bitmap, which the main thread
			// reads only after onPostExecute.
			for(int i = 0; i < mUserMessageInfos.size(); i++){
				imgIndex = i;
				if (mUserMessageInfos.get(i).msgImgUrl != null && mUserMessageInfos.get(i).msgImgUrl != ""){
					String url = mUserMessageInfos.get(i).msgImgUrl;
					bitmap = getHttpBitmap(url);
					img[imgIndex] = bitmap;
				}else{
					img[i] = null;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the main thread and hands the update to handler as message 0.
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}
}
