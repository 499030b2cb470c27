/*
 * Account settings screen that shows the logged-in user's details and sends its buttons to other
 * screens through doActivity with layout ids. The details are reread from the User singleton on
 * every onResume, so the screen shows current data each time it returns to the front. Logging out
 * goes through a confirmation dialog, which clears the stored user, car state and search history
 * before going back.
 */
package cn.galvomex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.SearchHistroy;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

public class LeftSettingAccountActivity extends BaseActivity{
	
	
	@TAInjectView (id = R.id.btnBack) Button mBtnBackCode;
	@TAInjectView (id = R.id.btNickName) Button mBtnNickName;
	@TAInjectView (id = R.id.btAccount) Button mBtnAccount;
	@TAInjectView (id = R.id.btUserId) Button mBtnUserId;
	@TAInjectView (id = R.id.btLogout) Button mBtnLogout;
	@TAInjectView (id = R.id.btnRecord) Button mBtnRecord;
	@TAInjectView (id = R.id.tvNickName) TextView mTvNickName;
	@TAInjectView (id = R.id.tvLevel) TextView mTvLevel;
	@TAInjectView (id = R.id.tvAccountNum) TextView mTvUserAccount;
	@TAInjectView (id = R.id.tvUserIdNum) TextView mTvUserIdNum;
	@TAInjectView (id = R.id.btnQRCode) Button mBtnQRCode;
	@TAInjectView (id = R.id.tvLeftMoneyNum) TextView mTvLeftMoneyNum;
	@TAInjectView (id = R.id.tvUserPointNum) TextView mTvUserPointNum;
	@TAInjectView (id = R.id.tvUserNickNum) TextView mTvUserNickName;
	@TAInjectView (id = R.id.relativeLayout1) RelativeLayout relativeLayout1;
	@TAInjectView (id = R.id.imageView1) ImageView mImage;
	@TAInjectView (id = R.id.tvUserTotalMileNum) TextView mTvUserTotalMileNum;
	
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
			View.OnClickListener onClickListener = new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					switch(v.getId()){
					
					case R.id.btnBack:
						onBackPressed();
						break;
					case R.id.relativeLayout1:
						// The browser screen reads its address from App, so the URL is set before
						// it opens.
						App.getInstance().setURL(Constant.pointURL);
						doActivity(R.layout.leftsettingbrowser);        
						break;
					case R.id.btNickName:
						doActivity(R.layout.modifynickname);        
						break;
					case R.id.btnQRCode:
						doActivity(R.layout.leftsettingqrcode);			//转到二维码界面
						break;
					case R.id.btUserId:
						doActivity(R.layout.leftsettingbindid);			//转到ID界面
						break;
					case R.id.btnRecord:
						App.isFromMain = true;
						doActivity(R.layout.rightselfcarrecord);   
						break;
					case R.id.btLogout:
						doExitDialog();
						break;
					default:
						break;
					}
					
				}
			};
			mBtnQRCode.setOnClickListener(onClickListener);
			mBtnBackCode.setOnClickListener(onClickListener);
			mBtnLogout.setOnClickListener(onClickListener);
			mBtnNickName.setOnClickListener(onClickListener);
			mBtnUserId.setOnClickListener(onClickListener);
			mBtnRecord.setOnClickListener(onClickListener);
			relativeLayout1.setOnClickListener(onClickListener);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView "+ex);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(ex);
		}
	}
	
	protected void doExitDialog(){
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage("确认退出吗？"); 
		builder.setTitle("提示"); 
		builder.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 // On confirm the dialog is closed, the account data is cleared, and then the
				 // screen is left with onBackPressed.
				 dialog.dismiss();
				 makeToast("注销成功");
				 resetMyAccount();
	             onBackPressed();
			 }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int which) {
				 dialog.dismiss();
			 }
		});
		builder.create().show();
	}
	

	/**
	 * The user name is read before deleteUser runs, so the matching stored user is removed. The
	 * method also stops MainActivity's timer task, so MainActivity.getInstance() must return an
	 * instance at this point.
	 */
	private void resetMyAccount(){
		User.getInstance().deleteUser(this,User.getInstance().getUserName());
		Cars.getInstance().setFree();
		SearchHistroy.getInstance().deleteAddr(this); 
		MainActivity.getInstance().stopTimerTask();
	}
	
	public void refreshActivityUserInfo(){  //在判断是否已登陆后，刷新本界面中的用户信息
		// Nothing is updated when the user is not logged in, so the views keep whatever they show.
		if(User.getInstance().getStatus()){
			// The level is stored zero-based: "2" shows as 等级 3 and sets drawable level 2. A
			// non-numeric level throws NumberFormatException.
			int level = Integer.parseInt(User.getInstance().getLevel());
			mTvUserAccount.setText(User.getInstance().getUserName());
			mTvNickName.setText(User.getInstance().getNickName());
			mTvUserNickName.setText(User.getInstance().getNickName());
			mTvLevel.setText("等级 "+String.valueOf(level+1));
			mImage.getDrawable().setLevel(level);
			mTvLeftMoneyNum.setText(User.getInstance().getScore());
			mTvUserPointNum.setText(User.getInstance().getPoint());
			mTvUserTotalMileNum.setText(User.getInstance().getTotalMiles()+" 千米");
			// An id status equal to the string "false" keeps the bind button clickable and hides
			// the id text. Any other value disables the button, hides imageView2 and shows 已绑定.
			if(User.getInstance().getIdStatus().equals("false")){
				mBtnUserId.setClickable(true);
				mTvUserIdNum.setVisibility(View.GONE);
			}else{
				mBtnUserId.setClickable(false);
				findViewById(R.id.imageView2).setVisibility(View.GONE);
				mTvUserIdNum.setText("已绑定");
				mTvUserIdNum.setVisibility(View.VISIBLE);
			}
		}
		

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here covers both the first display and every return from another screen.
		refreshActivityUserInfo();
	}
}
