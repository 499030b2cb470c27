/*
 * Prefills an edit field with the current nickname and sends the trimmed edit to UserCommand
 * together with this activity. The confirm button goes through doModifyNickName, which checks for
 * empty text and a network before the request leaves. The back button leaves through
 * onBackPressed.
 */
package cn.galvomex.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

/**
 * Changes the nickname with command 6. UserCommand stores mNickname when the server accepts it.
 */
public class ModifyNickNameActivity extends BaseActivity {

	public static String mNickname = "";

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.etModifyNick)
	EditText mEtModifyNick;
	@TAInjectView(id = R.id.btnConfirm)
	Button mBtnConfirm;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
			// The field is prefilled only when a nickname is known.
			if (User.getInstance().getNickName() != null) {
				mEtModifyNick.setText(User.getInstance().getNickName());
			}
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnBack:
						onBackPressed();
						break;
					case R.id.btnConfirm:
						doModifyNickName();
						break;
					default:
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);
			mBtnConfirm.setOnClickListener(onClickListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}

	private void doModifyNickName() {
		String nickName = mEtModifyNick.getText().toString().trim();
		// Trimming first means text of only spaces counts as empty and is rejected.
		if (nickName.equals("")) {
			makeToast("昵称不能为空");
			return;
		}
		if (!App.getInstance().getNetWorkStatus()) {
			makeToast("网络不给力");
			return;
		}
		// mNickname changes only after both checks pass, so a rejected entry keeps the last value
		// sent.
		mNickname = nickName;
		UserCommand.getInstance().doSetNickName(this, mNickname);
	}
}
