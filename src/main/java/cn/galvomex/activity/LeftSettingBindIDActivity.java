/*
 * Screen for entering an 18-digit ID card number: confirm validates it with IdcardUtils and, when
 * the network is up, sends it through UserCommand.doSetID, while tapping the field's right-hand
 * drawable clears it.
 */
package cn.galvomex.activity;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.IdcardUtils;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

public class LeftSettingBindIDActivity extends BaseActivity {
	
	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	
	@TAInjectView(id = R.id.btnConfirm)
	Button mBtnConfirm;

	@TAInjectView(id = R.id.etBindId)
	EditText mEtBindId;
	
	String mID;
	
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnBack:
					onBackPressed();
					break;
				case R.id.btnConfirm:
					doConfirmID();
					break;
				default:
					break;
				}
			}
		};
		mBtnBackCode.setOnClickListener(onClickListener);
		mBtnConfirm.setOnClickListener(onClickListener);
		mEtBindId.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right-hand drawable. On finger-up a tap
				// hits it when x exceeds width − paddingRight − drawable width: with 300, 10 and
				// 40, any x above 250 clears the text.
				Drawable drawable = mEtBindId.getCompoundDrawables()[2];
				//如果右边没有图片，不再处理
				if (drawable == null)
					return false;
				//如果不是抬起事件，不再处理
				if (event.getAction() != MotionEvent.ACTION_UP)
					return false;
				if (event.getX() > mEtBindId.getWidth()
					- mEtBindId.getPaddingRight()
					- drawable.getIntrinsicWidth()) {
					mEtBindId.setText("");
				}
				// Returning false lets the EditText still handle the touch, so focus and cursor
				// placement keep working.
				return false;
			}
		});
		
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}
	
	private void doConfirmID() {
		mID=mEtBindId.getText().toString();
		// An invalid number stops here with a toast, before any network check.
		if(!IdcardUtils.validateIdCard18(mID)){
			makeToast("身份证号码输入有误");
		}else{
			if (!App.getInstance().getNetWorkStatus()) {
				makeToast("网络不给力");
				return;
			}
			UserCommand.getInstance().doSetID(this, mID);
		}
	}
}
