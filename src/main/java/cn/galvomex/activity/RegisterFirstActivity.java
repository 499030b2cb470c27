/*
 * Two buttons drive two requests. The code button checks the phone field and asks UserCommand for
 * a code. The login button checks phone and code, stores them in the statics and asks UserCommand
 * to verify. UserCommand calls back into doCount once the code is sent and into enableRegister on
 * failure. Both share mCountDownTimer with onDestroy, so at most one timer runs and none outlives
 * the screen.
 */
package cn.galvomex.activity;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

/**
 * Login step one: the phone number asks for a code by SMS (command 1), the phone and the code are
 * then verified (command 2). UserCommand reads mUsername and mCode when the verification answers.
 */
public class RegisterFirstActivity extends BaseActivity {

	/** Phone number and code of the last verification sent, read by UserCommand. */
	public static String mUsername = "";
	public static String mCode = "";

	/** Seconds the code button waits before a new code can be asked. */
	private static final int COUNT_SECONDS = 60;

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.etPhone)
	EditText mEtPhone;
	@TAInjectView(id = R.id.etEnterCode)
	EditText mEtCode;
	@TAInjectView(id = R.id.btnCode)
	Button mBtnCode;
	@TAInjectView(id = R.id.btnLogin)
	Button mBtnLogin;

	/**
	 * The running countdown of the code button, null when none; the button is disabled exactly
	 * while this is non-null.
	 */
	private CountDownTimer mCountDownTimer = null;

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
					case R.id.btnCode:
						doGetCode();
						break;
					case R.id.btnLogin:
						doVerifyCode();
						break;
					default:
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);
			mBtnCode.setOnClickListener(onClickListener);
			mBtnLogin.setOnClickListener(onClickListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}

	private void doGetCode() {
		String phone = mEtPhone.getText().toString().trim();
		if (phone.equals("")) {
			makeToast("手机号码不能为空");
			return;
		}
		if (!App.getInstance().getNetWorkStatus()) {
			makeToast("网络不给力");
			return;
		}
		UserCommand.getInstance().doGetCode(this, phone);
	}

	private void doVerifyCode() {
		String phone = mEtPhone.getText().toString().trim();
		String code = mEtCode.getText().toString().trim();
		if (phone.equals("")) {
			makeToast("手机号码不能为空");
			return;
		}
		if (code.equals("")) {
			makeToast("验证码不能为空");
			return;
		}
		if (!App.getInstance().getNetWorkStatus()) {
			makeToast("网络不给力");
			return;
		}
		// Stored only after every check passes, so the statics hold the pair that was actually
		// sent.
		mUsername = phone;
		mCode = code;
		UserCommand.getInstance().doVerifyCode(this, mUsername, mCode);
	}

	/**
	 * Called by UserCommand once the code is sent: the code button is disabled and counts down
	 * COUNT_SECONDS seconds, then can be pressed again.
	 */
	public void doCount() {
		// A second doCount cancels the old timer first, so two timers never write the button text
		// at once.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		mBtnCode.setEnabled(false);
		mBtnCode.setText(COUNT_SECONDS + "秒后重新获取");
		// 60,000 ms in total, with a tick every 1,000 ms.
		mCountDownTimer = new CountDownTimer(COUNT_SECONDS * 1000L, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Rounding up keeps the label from showing 0 while time remains: 58,700 ms left
				// gives (58,700 + 999) / 1000 = 59, and a tick with 1 ms left still shows 1.
				mBtnCode.setText(((millisUntilFinished + 999) / 1000) + "秒后重新获取");
			}

			@Override
			public void onFinish() {
				// Cleared first, so the field again means that no countdown is running.
				mCountDownTimer = null;
				mBtnCode.setText("获取验证码");
				mBtnCode.setEnabled(true);
			}
		};
		mCountDownTimer.start();
	}

	/**
	 * Called by UserCommand when a request of this screen could not reach the server: the
	 * countdown stops and the code button can be pressed again.
	 */
	public void enableRegister() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		mBtnCode.setText("获取验证码");
		mBtnCode.setEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// Cancelled here so no tick or finish writes to the button of a destroyed screen.
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
		super.onDestroy();
	}
}
