/*
 * Settings screen for the app itself: it shows the installed version name and code, and routes
 * each button to a version check through UserCommand, a strategy page, an FAQ page in the browser
 * screen, feedback, a market listing, or a QQ group link. External launches catch the case where
 * no app can handle them and tell the user instead of crashing.
 */
package cn.galvomex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.constant.Constant;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

public class LeftSettingSoftwareActivity extends BaseActivity {

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.btnRefesh)
	Button mBtnRefresh;
	@TAInjectView(id = R.id.btnstrategy)
	Button mBtnStrategy;
	@TAInjectView(id = R.id.btnProblem)
	Button mBtnProblem;
	@TAInjectView(id = R.id.btnFeedback)
	Button mBtnFeedBack;
	@TAInjectView(id = R.id.btnLike)
	Button mBtnLike;
	@TAInjectView(id = R.id.btnJoin)
	Button mBtnJoin;
	
	@TAInjectView(id = R.id.tvCurrentVersion)
	TextView mTvVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate and relies on the layout already being set by then; otherwise
		// findViewById returns null here.
		findViewById(R.id.tvRefreshNum).setVisibility(View.GONE);
	}

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
			// Package info is looked up by a fixed package name; when no such package exists,
			// NameNotFoundException is caught and the version shows as unknown.
			mTvVersion.setText("版本号：" + getPackageManager().getPackageInfo("cn.galvomex.activity", 0).versionName+"("+getPackageManager().getPackageInfo("cn.galvomex.activity", 0).versionCode+")");
		} catch (PackageManager.NameNotFoundException e) {
			mTvVersion.setText("版本号：未知");
			FileWriterUtil.appendError(e);
			e.printStackTrace();
		}
		
		try {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnBack:
						onBackPressed();
						break;
					case R.id.btnRefesh:
						doGetSoftwareVersion();
						break;
					case R.id.btnstrategy:
						doActivity(R.layout.leftsettingstrategy);
						break;
					case R.id.btnProblem:
						App.getInstance().setURL("http://help.example:8080/faq/index.html");
						doActivity(R.layout.leftsettingbrowser);
						break;
					case R.id.btnFeedback:
						doActivity(R.layout.rightselffeedback);
						break;
					case R.id.btnLike:
						doLike();
						break;
					case R.id.btnJoin:
						// The boolean returned by joinQQGroup is ignored here; a failure is
						// already reported by a toast inside it.
						joinQQGroup(Constant.JOINQQGroup); 
						break;
					default:
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);
			mBtnRefresh.setOnClickListener(onClickListener);
			mBtnStrategy.setOnClickListener(onClickListener);
			mBtnProblem.setOnClickListener(onClickListener);
			mBtnFeedBack.setOnClickListener(onClickListener);
			mBtnLike.setOnClickListener(onClickListener);
			mBtnJoin.setOnClickListener(onClickListener);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}

	public boolean joinQQGroup(String key) {
		Intent intent = new Intent();
		// The key is appended after an already URL-encoded address, so it goes in as given and
		// must itself be URL-safe.
		intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
		boolean isSucc = true;
		try {
			// startActivity throws ActivityNotFoundException when nothing handles the scheme; the
			// catch turns that into a toast and a false return.
			startActivity(intent);
		} catch (Exception e) {
			ToastUtil.showToast(this, "未安装QQ或安装的版本不支持");
			isSucc = false;
		}
		return isSucc;
	}

	private void doLike() {
		Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Without a market app to handle the link, startActivity throws and the catch shows a
		// dialog whose button only dismisses it.
		try {
			startActivity(intent);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("抱歉").setMessage("不好意思，出错啦").setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
	}

	private void doGetSoftwareVersion() {
		// When offline the check stops with a toast and no request is made.
		if (!App.getInstance().getNetWorkStatus()) {
			makeToast("网络不给力");
			return;
		}
		UserCommand.getInstance().doGetSoftwareVersion(this);
	}

}
