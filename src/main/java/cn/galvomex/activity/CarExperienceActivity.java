/*
 * Feedback screen where the user rates the car experience, ticks option rows and types a comment,
 * then sends all three through UserCommand.doEvaluate. Options come from the shared Cars list;
 * while that list is still null, the activity requests it instead of building the list. The
 * adapter reads rows from mFeedBackOptions and records checks in isCheckMap, keyed by row
 * position, which sendEvaluation turns into a comma-separated string. On screens of 320 dpi or
 * more, touch, focus and key listeners shrink the option list while typing and restore it
 * afterwards.
 */
package cn.galvomex.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.Cars;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;

import com.ta.annotation.TAInjectView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint({ "InflateParams", "ClickableViewAccessibility", "UseSparseArrays" }) public class CarExperienceActivity extends BaseActivity{
	@TAInjectView (id = R.id.btnChatSend) Button mBtnSend;
	@TAInjectView (id = R.id.EtChatInput) EditText mEtContent;
	@TAInjectView (id = R.id.lvOptions) ListView mLvOptions;
	@TAInjectView (id = R.id.ratingBar1) RatingBar mRbBar;
	
	private String mOptionType = "";
	private String mContent;
	private String mOpType;
	
	// Taken from Cars.getInstance().feedBackOptionList; the adapter reads its size and rows from
	// here, so it must be non-null while the list view holds the adapter.
	private ArrayList<Cars.FeedBackOptions> mFeedBackOptions = null;
	private FeedbackAdapter mAdapter;
	
	// Reads its rows and count straight from mFeedBackOptions and its check states from
	// isCheckMap, not from the constructor arguments.
	public class FeedbackAdapter extends BaseAdapter{

		public FeedbackAdapter(CarExperienceActivity carExperienceActivity,
				List<HashMap<String, Object>> data, int resource,
				String[] from, int[] to) {
		}
		
		@Override
		public int getCount() {
			return mFeedBackOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return mFeedBackOptions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Reuses the recycled row and its cached ViewHolder when one is given, so findViewById
			// runs only for newly inflated rows.
			if(convertView == null)
			{
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.carexperiencelist_item, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.tvOptions);	
				viewHolder.checkBtn = (CheckBox) convertView.findViewById(R.id.checkBox);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.textView.setText(mFeedBackOptions.get(position).feedBackValue);
			// The checkbox tag holds the option's feedBackId, while the checked state itself is
			// tracked by row position.
			viewHolder.checkBtn.setTag(mFeedBackOptions.get(position).feedBackId);
			// Recycled rows keep their old checkbox state, so the state is reset from the map on
			// every bind.
			if(isCheckMap != null && isCheckMap.containsKey(position)){  
				viewHolder.checkBtn.setChecked(isCheckMap.get(position));  
           }else{  
        	   viewHolder.checkBtn.setChecked(false);  
           }  
			final CheckBox checkbox = viewHolder.checkBtn;   
			viewHolder.checkBtn.setOnClickListener(new View.OnClickListener() {  
				@Override
				public void onClick(View v) {  
					// Toggles by key presence: clicking row 2 stores {2=true}, and a second click
					// removes it, so the map never holds false.
					if(isCheckMap.containsKey(position)){
						isCheckMap.remove(position);  
						checkbox.setChecked(false);  
					} 
                    else{
                    	isCheckMap.put(position,true);                 	
                    	checkbox.setChecked(true);
                    }
                }  
            }); 
			return convertView;
		}
	}
	
	public class ViewHolder {   
        private TextView textView;    
        private CheckBox checkBtn; 
	} 
	
	// Keys are row positions; unchecking removes the entry, so the presence of a key alone means
	// checked.
	private Map<Integer, Boolean> isCheckMap = new HashMap<Integer, Boolean>();		//用来存放每个checkBox的标志值，true选中，false未选中；
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
    protected void onCreate(Bundle savedInstanceState) {                           
        super.onCreate(savedInstanceState);
 
        // Uses the cached option list when present; otherwise it requests the list through
        // UserCommand and sets no adapter yet.
        mFeedBackOptions = Cars.getInstance().feedBackOptionList;
        if(mFeedBackOptions == null){
        	UserCommand.getInstance().doGetFeedBackOptions(this);
        }else{
        	refreshFeedBackOptions();
        }
        
        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int densityDpi = metric.densityDpi;
        LogUtil.i(this, "densityDpi  "+densityDpi);
        // Only on screens of 320 dpi or more is the list shrunk while typing.
        if(densityDpi >= 320){
        	//输入时缩小选项列表，收起键盘时恢复
	        mLvOptions.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewGroup.LayoutParams layoutParams =  mLvOptions.getLayoutParams();
					layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					mLvOptions.setLayoutParams(layoutParams);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm!=null)
					  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Returning false lets the list still receive and handle the touch.
					return false;
				}
	        });
	        mEtContent.setOnTouchListener(new View.OnTouchListener() {
	
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					ViewGroup.LayoutParams layoutParams =  mLvOptions.getLayoutParams();
					// The height is in pixels, not dp.
					layoutParams.height = 100;	//设置合适的height
					mLvOptions.setLayoutParams(layoutParams);
					return false;
				}
	        });
	        mEtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						ViewGroup.LayoutParams layoutParams =  mLvOptions.getLayoutParams();
						layoutParams.height = 100;	//设置合适的height
						mLvOptions.setLayoutParams(layoutParams);
			        }
				}
	
	        });
	
	        mEtContent.setOnKeyListener(new View.OnKeyListener() {
	        	@Override  
	        	public boolean onKey(View v, int keyCode, KeyEvent event) {  
	        		boolean handled = false;  
	        		// onKey fires for both key down and key up. Returning true for back consumes
	        		// it, so back hides the keyboard and restores the list instead of closing the
	        		// screen while the input has focus.
	        		if (keyCode == KeyEvent.KEYCODE_BACK ) {
	        			ViewGroup.LayoutParams layoutParams =  mLvOptions.getLayoutParams();
	    				layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    				mLvOptions.setLayoutParams(layoutParams);
	    				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    				if (imm!=null)
	    				  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	        			handled = true;  
	        		}  
	        		return handled;  
	        	}
	        });
        }
    }

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try{
			
			View.OnClickListener onClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					case R.id.btnChatSend:
						sendEvaluation();
						break;
					default:
						break;
					}
					
				}
			};
			mBtnSend.setOnClickListener(onClickListener);
		}catch(Exception ex){
			ex.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView "+ex);
			FileWriterUtil.appendError(ex);
		}


	}
	
	public void sendEvaluation(){						
		mContent = mEtContent.getText().toString();  //内容	
		// Reset on each send so that options from a previous send are not appended again.
		mOptionType = "";
		if(isCheckMap.size() != 0){	
			Iterator<Map.Entry<Integer, Boolean>> iterator = isCheckMap.entrySet().iterator();  
			while(iterator.hasNext()){
				Map.Entry<Integer, Boolean> entry = iterator.next();
				LogUtil.i(this, "sendEvaluation "+String.valueOf(entry.getKey()));
				// Builds the string from row positions, not feedBackId: with rows 0 and 3 checked
				// it becomes "0,3," and then "0,3", in HashMap iteration order.
				mOptionType = mOptionType + entry.getKey()+",";
			}
		}
		// The reference comparison is true only when no option was checked, because mOptionType
		// then still holds the literal assigned above; otherwise the trailing comma is cut off.
		if(mOptionType == ""){
			mOpType = mOptionType;
		}else{
			mOpType = mOptionType.substring(0, mOptionType.length()-1);
		}
		// The rating is sent as text, so 3.5 stars becomes "3.5".
		UserCommand.getInstance().doEvaluate(this, mOpType, Float.toString(mRbBar.getRating()), mContent);
	}	
	
	 // Reloads the shared option list and attaches a new adapter only when there is at least one
	 // option; a null list throws inside the try and is only logged.
	 public void refreshFeedBackOptions(){
		try{
		 mFeedBackOptions = Cars.getInstance().feedBackOptionList;
		 // optionsMap only feeds the size check and the adapter constructor; the rows shown come
		 // from mFeedBackOptions.
		 ArrayList<HashMap<String, Object>> optionsMap = new ArrayList<HashMap<String, Object>> ();
		 for(int i=0;i<mFeedBackOptions.size();i++){
			 HashMap<String, Object> optionMap = new HashMap<String, Object>();
			 LogUtil.i(this,"refreshFeedBackOptions "+mFeedBackOptions.get(i).feedBackValue);
			 optionMap.put("id",mFeedBackOptions.get(i).feedBackId);
			 optionMap.put("value", mFeedBackOptions.get(i).feedBackValue);
			 optionsMap.add(optionMap); 
		 }
		 if(optionsMap.size() != 0){
			 mAdapter = new FeedbackAdapter(
					 this, 
					 optionsMap, 
					 R.layout.carexperiencelist_item,		//listItem布局
					 new String[] { "value" }, 		//key
					 new int[] { R.id.tvOptions }); 
			 LogUtil.i(this,"refreshFeedBackOptions "+mAdapter.getCount());
			 mLvOptions.setAdapter(mAdapter);
		 }

		}catch(Exception e){
			FileWriterUtil.appendError(e);
			LogUtil.i(this,"refreshFeedBackOptions  "+e);
		}
		
	 }
}
