/*
 * Shows the details of one car rental record, read from the static
 * RightSelfCarRecordActivity.mSelectedCarRecord, and lets the user go back, share a screenshot of
 * the screen, or ask for a refund. onResume reloads that shared record each time the screen comes
 * forward, decides whether the refund button shows, then fills the text views. refund opens a
 * dialog whose confirm button sends the typed reason through UserCommand.doRefundRent.
 * refundSuccess dismisses that same dialog and marks the matching entry in Cars.carRecordList, so
 * it relies on refund having run first. Screensnap draws the root view into a bitmap, writes it as
 * a PNG and offers it to a share chooser.
 */
package cn.galvomex.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;

import com.ta.annotation.TAInjectView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RightSelfCarRecordDetailActivity extends BaseActivity {
	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	@TAInjectView(id = R.id.tvCarId)
	TextView mTvCarNumber;
	@TAInjectView(id = R.id.tvUseTime)
	TextView mTvUseTime;
	@TAInjectView(id = R.id.tvMoneyNum)
	TextView mTvAllMoney;
	@TAInjectView(id = R.id.tvOrderTotalTimeNum)
	TextView mTvOrderTime;
	@TAInjectView(id = R.id.tvDriveTotalTimeNum)
	TextView mTvDriveTime;
	@TAInjectView(id = R.id.tvDriveMilesNum)
	TextView mTvDriveMiles;
	@TAInjectView(id = R.id.btnRefund)
	Button mBtnRefunde;
	@TAInjectView(id = R.id.btnshare)
	Button mBtnShare;
	@TAInjectView(id = R.id.tvStatus)
	TextView mTvCarRecordType;
	/**
	 * Reloaded from the list screen's static field in both onResume and showCarRecordDetail;
	 * refund and refundSuccess use its orderId.
	 */
	private Cars.CarRecord mSelectedCarRecord = null;
	/**
	 * Stays null until refund runs; refund creates it, and the cancel button or refundSuccess
	 * dismisses it.
	 */
	AlertDialog alertDialog;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();

		// One listener serves all three buttons and dispatches on the clicked view's id.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnBack:
					onBackPressed();
					break;
				case R.id.btnshare:
					Screensnap();
					break;
				case R.id.btnRefund:
					refund();
					break;
				}
			}

		};

		mBtnBackCode.setOnClickListener(onClickListener);
		mBtnShare.setOnClickListener(onClickListener);
		mBtnRefunde.setOnClickListener(onClickListener);

	}

	private void refund() {
		View view = LayoutInflater.from(this).inflate(R.layout.refund, null);
		final EditText mEtContent = (EditText) view
				.findViewById(R.id.EtChatInput);

		alertDialog = new AlertDialog.Builder(this).create();
		// Zero spacing on every side lets the inflated refund layout fill the dialog.
		alertDialog.setView(view, 0, 0, 0, 0);
		alertDialog.show();
		mEtContent.setFocusable(true);
		Button mBtnSure = (Button) view.findViewById(R.id.btnSure);
		mBtnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mContent = mEtContent.getText().toString();
				// Trimming means whitespace-only input such as "   " is rejected with a toast and
				// no request is sent.
				if (mContent.trim().equals("")) {
					makeToast("内容不能为空");
				} else {
					if (App.getInstance().getNetWorkStatus()) {
						// The dialog is left open here; refundSuccess closes it.
						UserCommand.getInstance().doRefundRent(
								RightSelfCarRecordDetailActivity.this,
								mSelectedCarRecord.orderId, mContent);
					} else {
						makeToast("网络不给力");
					}
				}
			}
		});
		Button mBtnCancle = (Button) view.findViewById(R.id.btnCancle);
		mBtnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}

	private void showCarRecordDetail() {
		try {
			mSelectedCarRecord = RightSelfCarRecordActivity.mSelectedCarRecord;
			if (mSelectedCarRecord != null) {
				mTvCarNumber.setText(mSelectedCarRecord.carNumber);
				mTvUseTime.setText(DateUtil
						.getTimeLine(mSelectedCarRecord.carSortTime));
				mTvAllMoney.setText(mSelectedCarRecord.carCost);
				mTvOrderTime.setText(DateUtil
						.getTime(mSelectedCarRecord.carOrderTime));
				mTvDriveTime.setText(DateUtil
						.getTime(mSelectedCarRecord.carDriveTime));
				// The distance is shown in metres as given, so carDriveMiles of 1500 produces text
				// ending in "1500米".
				mTvDriveMiles.setText("哇塞！本次行驶里程已达"
						+ mSelectedCarRecord.carDriveMiles + "米");
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "showCarRecordDetail  " + e);
		}
	}

	public void refundSuccess() {
		alertDialog.dismiss();
		int num = Cars.getInstance().carRecordList.size();
		for (int i = 0; i < num; i++) {
			// Matches on orderId and stops at the first hit, setting carRefund_status to "2" so a
			// later onResume keeps the refund button hidden.
			if (mSelectedCarRecord.orderId
					.equals(Cars.getInstance().carRecordList.get(i).orderId)) {
				Cars.getInstance().carRecordList.get(i).carRefund_status = "2";
				mBtnRefunde.setVisibility(View.GONE);
				break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSelectedCarRecord = RightSelfCarRecordActivity.mSelectedCarRecord;
		// The button shows only when refunds are allowed ("0") and the record is not already
		// refunded ("2"): "0" with "1" shows it, "0" with "2" hides it, and "1" always hides it.
		if (mSelectedCarRecord.cIs_allow_refund.equals("0")
				&& !mSelectedCarRecord.carRefund_status.equals("2")) {
			mBtnRefunde.setVisibility(View.VISIBLE);
		} else {
			mBtnRefunde.setVisibility(View.GONE);
		}
		showCarRecordDetail();
	}

	public void Screensnap() {
		View rootView = findViewById(R.id.TotalView);

		// The bitmap takes the view's current width and height.
		Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(),
				rootView.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		rootView.draw(canvas);
		// A fixed file name, so each share overwrites the previous image.
		File file = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/share.png");
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// If the file cannot be opened, nothing is shared.
			return;
		}
		// PNG is lossless, so the quality value of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Context cont = getApplicationContext();
		Log.i("detailActivity", "cont.getCacheDir() = " + cont.getCacheDir());
		Uri u = Uri.fromFile(file);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, u);
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		// The share chooser is started in a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, "分享"));
	}

	@Override
	public void onBackPressed() {
		// Clears the shared App.isFromMain flag before leaving through back().
		App.isFromMain = false;
		back();
	}

}
