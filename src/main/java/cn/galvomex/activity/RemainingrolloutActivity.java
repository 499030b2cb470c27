/*
 * Keeps one chosen refund account in mAccount and shows it in the account text. onCreate fills the
 * text from User's cached list and asks UserCommand for the current list. refresh reconciles
 * mAccount with that list each time it runs, and the dialog of doSelectAccount sets it by hand.
 * doRefundBalance checks the account and the amount before the request, and showMessage ends the
 * flow with a dialog that leaves the screen.
 */
package cn.galvomex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

import java.util.ArrayList;
import java.util.List;

/**
 * Balance refund: the accounts come from command 47, the chosen account and the amount go out
 * with command 45. UserCommand calls refresh when the accounts arrive and showMessage after the
 * refund reply has been toasted.
 */
public class RemainingrolloutActivity extends BaseActivity {

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.tv_value)
	TextView mTvAccount;
	@TAInjectView(id = R.id.bt_dropdown)
	Button mBtnDropDown;
	@TAInjectView(id = R.id.EtMoneyInput)
	EditText mEtMoney;
	@TAInjectView(id = R.id.btnConfirm)
	Button mBtnConfirm;

	/** The account the refund goes to, "" while none is known. */
	private String mAccount = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cached accounts are shown before the request goes out, so the screen is filled while
		// the answer is pending.
		refresh();
		if (App.getInstance().getNetWorkStatus()) {
			UserCommand.getInstance().doGetRechargeAccount(this);
		} else {
			makeToast("网络不给力");
		}
	}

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
					case R.id.tv_value:
					case R.id.bt_dropdown:
						doSelectAccount();
						break;
					case R.id.btnConfirm:
						doRefundBalance();
						break;
					default:
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);
			mTvAccount.setOnClickListener(onClickListener);
			mBtnDropDown.setOnClickListener(onClickListener);
			mBtnConfirm.setOnClickListener(onClickListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}

	/**
	 * Shows the user's accounts. The chosen one is kept while it is still in the list, otherwise
	 * the first account is chosen.
	 */
	public void refresh() {
		List<String> accounts = User.getInstance().getAccountList();
		if (accounts.size() == 0) {
			mAccount = "";
			mTvAccount.setText("暂无退款账户");
		} else {
			// A pick from the dialog survives a refresh while that account still exists: with
			// accounts [a, b], a chosen b stays b, while c or an unset choice becomes a.
			if (!accounts.contains(mAccount)) {
				mAccount = accounts.get(0);
			}
			mTvAccount.setText(mAccount);
		}
	}

	private void doSelectAccount() {
		// A copy is taken, so the dialog's indices match the list it was built from even if User's
		// list changes while it is open.
		final List<String> accounts = new ArrayList<String>(User.getInstance().getAccountList());
		if (accounts.size() == 0) {
			makeToast("暂无退款账户");
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择退款账户");
		builder.setItems(accounts.toArray(new String[accounts.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mAccount = accounts.get(which);
						mTvAccount.setText(mAccount);
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void doRefundBalance() {
		try {
			String money = mEtMoney.getText().toString().trim();
			if (mAccount.equals("")) {
				makeToast("暂无退款账户");
			} else if (money.equals("")) {
				makeToast("请填写金额");
			} else if (Float.parseFloat(money) <= 0) {
				makeToast("金额必须大于0元");
			} else {
				if (!App.getInstance().getNetWorkStatus()) {
					makeToast("网络不给力");
					return;
				}
				// The amount goes to the server as the typed text, not as the parsed number.
				UserCommand.getInstance().doRefundBalance(this, mAccount, money);
			}
		} catch (NumberFormatException e) {
			makeToast("请填写正确的金额");
		}
	}

	/**
	 * Called after the server's answer to the refund has been shown: tells the user the request
	 * is in and leaves the screen.
	 */
	public void showMessage() {
		// Clears only the amount; the chosen account stays.
		mEtMoney.setText("");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("退款申请已提交");
		builder.setPositiveButton(R.string.affirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Dismissing alone would keep the screen open; onBackPressed leaves it once the
				// user confirms.
				onBackPressed();
			}
		});
		builder.create().show();
	}
}
