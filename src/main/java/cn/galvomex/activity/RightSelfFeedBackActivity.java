/*
 * Lets the user type feedback and send it to the server. onCreate disables the send button and
 * adds a text watcher that enables it whenever the field holds any text. onAfterSetContentView
 * routes the back and send buttons to one listener. sendFeedback rejects blank text, checks the
 * network, then hands the content to UserCommand.doFeedBack.
 */
package cn.galvomex.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

import java.util.HashMap;

public class RightSelfFeedBackActivity extends BaseActivity {
	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.btnChatSend)
	Button mBtnSend;
	@TAInjectView(id = R.id.EtChatInput)
	EditText mEtContent;
	/**
	 * Both fields are overwritten on every send attempt.
	 */
	private String mContent;
	private String mTime;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		// Wiring is wrapped so a failure is logged, written to the error file and reported with a
		// toast instead of ending the screen.
		try {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnBack:
						onBackPressed();
						break;
					case R.id.btnChatSend:
						sendFeedback();
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);
			mBtnSend.setOnClickListener(onClickListener);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + ex);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(ex);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Send starts grey and disabled. The watcher enables it once the field is non-empty.
		// Whitespace-only text still enables it, but sendFeedback rejects it.
		mBtnSend.setBackgroundColor(0xffB6B6B6);
		mBtnSend.setEnabled(false);
		mEtContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Reads the field itself rather than the callback argument; every change
				// re-decides the state: grey and disabled when empty, green and enabled otherwise.
				if (mEtContent.getText().toString().equals("")) {
					mBtnSend.setBackgroundColor(0xffB6B6B6);
					mBtnSend.setEnabled(false);
				} else {
					mBtnSend.setBackgroundColor(0xff4CAF50);
					mBtnSend.setEnabled(true);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	public void sendFeedback() {
		mContent = mEtContent.getText().toString();
		// The timestamp is taken before validation, so it is updated even when the text is
		// rejected.
		mTime = DateUtil.getCurrentDate();
		if (mContent.trim().equals("")) {
			makeToast("内容不能为空");
		} else {
			// When offline, only a toast appears and nothing is sent.
			if (App.getInstance().getNetWorkStatus()) {
				HashMap<String, Object> msgMap = new HashMap<String, Object>();
				msgMap.put("msgContent", mContent);
				msgMap.put("msgSendTime", mTime);
				UserCommand.getInstance().doFeedBack(this, mContent);
			} else {
				makeToast("网络不给力");
			}

		}
	}
}
