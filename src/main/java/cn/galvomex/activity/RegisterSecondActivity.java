/*
 * Gathers the fields of a new account and sends them in one UserCommand request. The inviter hint
 * and the inviter check both follow the static inviterrequired, which is read for the hint only
 * once, when the content is set. doSetNameID checks nickname, inviter, ID and network in that
 * order and toasts at the first failure.
 */
package cn.galvomex.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.IdcardUtils;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

/**
 * Login step two for a new user: nickname, inviter and an optional ID number are sent with
 * command 3. UserCommand sets inviterrequired from the verification reply and reads mNickName and
 * mID when the setting answers.
 */
public class RegisterSecondActivity extends BaseActivity {

	/** "true" when the server asks for an inviter. */
	public static String inviterrequired = "false";
	public static String mNickName = "";
	public static String mID = "";

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.etEnterNick)
	EditText mEtNickName;
	@TAInjectView(id = R.id.etReferrer)
	EditText mEtReferrer;
	@TAInjectView(id = R.id.etId)
	EditText mEtId;
	@TAInjectView(id = R.id.btnConfirm)
	Button mBtnConfirm;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
			// Compared as a string, so null or any text other than true makes the inviter
			// optional.
			if ("true".equals(inviterrequired)) {
				mEtReferrer.setHint("请输入邀请码（必填）");
			} else {
				mEtReferrer.setHint("请输入邀请码（选填）");
			}
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnBack:
						onBackPressed();
						break;
					case R.id.btnConfirm:
						doSetNameID();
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

	private void doSetNameID() {
		String nickName = mEtNickName.getText().toString().trim();
		String inviter = mEtReferrer.getText().toString().trim();
		String id = mEtId.getText().toString().trim();
		if (nickName.equals("")) {
			makeToast("昵称不能为空");
			return;
		}
		if ("true".equals(inviterrequired) && inviter.equals("")) {
			makeToast("邀请码不能为空");
			return;
		}
		// The ID number may stay empty; when given it must be a valid 18-digit number.
		if (!id.equals("") && !IdcardUtils.validateIdCard18(id)) {
			makeToast("身份证号码输入有误");
			return;
		}
		if (!App.getInstance().getNetWorkStatus()) {
			makeToast("网络不给力");
			return;
		}
		mNickName = nickName;
		mID = id;
		// The inviter is kept on User before the request; the ID may go out as an empty string.
		User.getInstance().setmInviter(inviter);
		// The vender value is taken from User as it stands and sent alongside the three fields
		// typed here.
		UserCommand.getInstance().doSetNameID(this, mNickName, inviter, mID,
				User.getInstance().getvender());
	}
}
