/*
 * Top-up screen: it shows the user's balance, bonus and deposit, and starts an Alipay or WeChat
 * payment for the amount typed in. Alipay runs PayTask on a worker thread and hands the result
 * string to mHandler on the UI thread, which turns its status into a toast. WeChat asks
 * UserCommand for prepay data, setWxPay stores that data, and message 3 on mHandler builds and
 * sends the PayReq from it, so setWxPay must run before message 3 arrives.
 */
package cn.galvomex.activity;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvomex.alipay.AlipayOrder;
import cn.galvomex.alipay.AlipayOrderFactory;
import cn.galvomex.alipay.Result;
import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ProgressUtil;
import cn.galvomex.utils.ToastUtil;

import com.alipay.sdk.app.PayTask;
import com.ta.annotation.TAInjectView;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;

@SuppressLint({ "HandlerLeak" })
public class LeftSettingAliPayActivity extends BaseActivity {

	// Set in onAfterSetContentView and returned by getInstance; it is null until that runs and
	// then holds the last instance that ran it.
	static LeftSettingAliPayActivity mContext = null;
	
	@TAInjectView(id = R.id.btnTicket)
	Button mBtnTicket;
	
	@TAInjectView(id = R.id.tvTotalTicketNum)
	TextView mTvTotalTicketNum;
	
	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;
	
	@TAInjectView(id = R.id.tvPresentMoneyNum)
	TextView mTvPresentMoneyNum;
	
	@TAInjectView(id = R.id.tvLeftMoneyNum)
	TextView mTvLeftMoney;
	
	@TAInjectView(id = R.id.tvLeftMoneyTip)
	TextView mTvLeftMoneyTip;

	@TAInjectView(id = R.id.tvTotalMoneyNum)
	TextView mTvTotalMoney;
	
	@TAInjectView(id = R.id.tvTotalMoneyTitle)
	Button mBtnTotalMoneyTitle;
	
	@TAInjectView(id = R.id.btnAliPay)
	Button mBtnAliPay;
	
	@TAInjectView(id = R.id.btnWxPay)
	Button mBtnWxPay;

	@TAInjectView(id = R.id.etalipay)
	EditText mEtMoney;
	
	@TAInjectView(id = R.id.btnPayRecord)
	Button mBtnPayRecord;

	// Message codes handled by mHandler: 1 carries the Alipay result string, 2 the account-check
	// Boolean, and 3 triggers the WeChat request.
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	private AlipayOrder alipayOrder;
	
	// WeChat prepay fields filled by setWxPay and read by message 3 in mHandler; tradeno is stored
	// but not read in this class.
	private String noncestr = null;
	private String prepayId = null;
	private String sign = null;
	private String timestamp = null;
	private String tradeno = null;
	
	// Created at construction with this activity as context, then registered with the app id once
	// the view is set and again before each send.
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

	PayReq req;
	
	public static LeftSettingAliPayActivity getInstance() {
		return mContext;
	}
	
	public void setWxPay(String noncestr,String prepayId,String sign,String timestamp,String tradeno){
		this.noncestr=noncestr;
		this.prepayId=prepayId;
		this.sign=sign;
		this.timestamp=timestamp;
		this.tradeno=tradeno;
	}
	
	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		msgApi.registerApp("YOUR_WX_APP_ID");
		mContext = this;

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btnBack:
					onBackPressed();
					break;
				case R.id.btnTicket:
					doActivity(R.layout.leftticket);
					break;
				case R.id.tvTotalMoneyTitle:
					doActivity(R.layout.remainingrollout);
					break;
				case R.id.btnAliPay:
					doStartAliPay();
					break;
				case R.id.btnWxPay:
					if (checkAPP()) {
						doStartWxPay();
					} else {
						makeToast("您还未安装微信");
					}
					break;
				case R.id.btnPayRecord:
					doActivity(R.layout.rightselfpayrecord);
					break;
				default:
					break;
				}
			}
		};
		mBtnBackCode.setOnClickListener(onClickListener);
		mBtnAliPay.setOnClickListener(onClickListener);
		mBtnWxPay.setOnClickListener(onClickListener);
		mBtnPayRecord.setOnClickListener(onClickListener);
		mBtnTicket.setOnClickListener(onClickListener);
		mBtnTotalMoneyTitle.setOnClickListener(onClickListener);
		// When the count is "0" the label keeps its layout text; otherwise it shows the count with
		// a unit suffix.
		if (!User.getInstance().getTotalTicketNum().equals("0"))
			mTvTotalTicketNum.setText(User.getInstance().getTotalTicketNum()+"张");

	}
	
	// getApplicationInfo throws NameNotFoundException when the package is absent, so reaching the
	// next line means it was found; GET_UNINSTALLED_PACKAGES also matches packages removed with
	// their data kept.
	private boolean checkAPP() {
		boolean installed = false;
		PackageManager pm = this.getPackageManager();
		try {
			pm.getApplicationInfo("com.tencent.mm",
					PackageManager.GET_UNINSTALLED_PACKAGES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private void doStartWxPay() {
		try {
			String money = mEtMoney.getText().toString();
			// Checks run in order: empty, above 10000, exactly zero. "12.5" passes, "20000" and
			// "0.00" get a toast, and a non-numeric entry throws NumberFormatException, which the
			// catch below logs and reports.
			if (money == null || money.equals(""))
				makeToast("请填写金额");
			else if (Float.parseFloat(money) > 10000)
				makeToast("金额不能大于10000元");
			else if (Float.parseFloat(money) == 0)
				makeToast("金额必须大于0元");
			else {
				if (!App.getInstance().getNetWorkStatus()) {
					makeToast("网络不给力");
					return;
				}
				// The progress indicator is hidden by message 3 in mHandler after the WeChat
				// request is sent.
				ProgressUtil.showProgressWithTime(this);
				UserCommand.getInstance().doGetWxPay(this,money);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "doStartWxPay  Exception " + e);
			ToastUtil.showToast(this, "支付宝启动失败");
			FileWriterUtil.appendError(e);
		}
	}
	
	private void doStartAliPay() {
		try {
			String money = mEtMoney.getText().toString();
			if (money == null || money.equals(""))
				makeToast("请填写金额");
			else if (Float.parseFloat(money) > 10000)
				makeToast("金额不能大于10000元");
			else if (Float.parseFloat(money) == 0)
				makeToast("金额必须大于0元");
			else {
				if (!App.getInstance().getNetWorkStatus()) {
					makeToast("网络不给力");
					return;
				}

				// The order string is built on the UI thread from the parsed amount; only the
				// blocking pay call runs on the worker thread.
				alipayOrder = AlipayOrderFactory.getAliPay();
				final String orderInfo = alipayOrder.getOrderInfo(Float.parseFloat(money));
				Runnable payRunnable = new Runnable() {
					@Override
					public void run() {
						PayTask alipay = new PayTask(LeftSettingAliPayActivity.this);
						// pay blocks until the Alipay flow ends, so it runs here; the raw result
						// goes to mHandler so the toast is shown on the UI thread.
						String result = alipay.pay(orderInfo);
						Message msg = new Message();
						msg.what = SDK_PAY_FLAG;
						msg.obj = result;
						mHandler.sendMessage(msg);
					}
				};
				Thread payThread = new Thread(payRunnable);
				payThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "doStartAliPay  Exception " + e);
			ToastUtil.showToast(this, "支付宝启动失败");
			FileWriterUtil.appendError(e);
		}
	}

	// Built in a field initializer, so it is bound to the looper of the thread constructing the
	// activity, the main thread, where every case runs.
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;
				// "9000" shows the success toast, "8000" the pending toast, and any other status,
				// a null one included, the failure toast.
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(LeftSettingAliPayActivity.this, "支付成功,半小時到账", Toast.LENGTH_SHORT).show();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(LeftSettingAliPayActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(LeftSettingAliPayActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();
				}
			}
				break;
			case SDK_CHECK_FLAG: {
				Toast.makeText(LeftSettingAliPayActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
			}
				break;
			case 3:
				// WeChat prepay data is ready, send the pay request
				req = new PayReq();
				req.appId = "YOUR_WX_APP_ID";
				req.partnerId = "YOUR_WX_PARTNER_ID";
				// Values come from the last setWxPay call and are null if it never ran.
				req.prepayId = prepayId;
				req.packageValue = "Sign=WXpay";
				req.nonceStr = noncestr;
				req.timeStamp = timestamp;
				req.sign = sign;
				msgApi.registerApp("YOUR_WX_APP_ID");
				msgApi.sendReq(req);
				ProgressUtil.hideProgress();
				break;
			default:
				break;
			}
		}
	};
	
	// Available money is leftMoney − deposit + bonus, shown only when leftMoney covers the
	// deposit: 50, 30 and 5 give "￥ 25.00元", while 20, 30 and 5 give "￥ 0元". A parse failure is
	// swallowed, leaving later views unchanged.
	private void refreshActivityData() {
		try {
			DecimalFormat df = new DecimalFormat("#0.00");

			mTvPresentMoneyNum.setText("￥ "
					+ df.format(Double.valueOf(User.getInstance().getBonus()))
					+ "元");
			mTvTotalMoney
					.setText("￥ "
							+ df.format(Double.valueOf(User.getInstance()
									.getLeftMoney())) + "元");
			
			Double money=Double.valueOf(User.getInstance().getLeftMoney())-Double.valueOf(User.getInstance().getDeposit())+Double.valueOf(User.getInstance().getBonus());
			if(Double.valueOf(User.getInstance().getLeftMoney())-Double.valueOf(User.getInstance().getDeposit())>=0){
				mTvLeftMoney.setText("￥ " + df.format(money) + "元");
			}else{
				mTvLeftMoney.setText("￥ 0元");
			}
			Double deposit=Double.valueOf(User.getInstance().getDeposit());
			if(deposit>0){
				mTvLeftMoneyTip.setText("租车需要"+User.getInstance().getDeposit()+"元押金，请知晓");
			}else{
				mTvLeftMoneyTip.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			
		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on every return to the screen so figures changed elsewhere show up.
		refreshActivityData();
	}

	/**
	 * check whether the device has authentication alipay account.
	 * 查询终端设备是否存在支付宝认证账户
	 * 
	 */
	public void check(View v) {
		// checkAccountIfExist runs off the UI thread and its Boolean is posted as message 2, which
		// shows it in a toast.
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask payTask = new PayTask(LeftSettingAliPayActivity.this);
				boolean isExist = payTask.checkAccountIfExist();
				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};
		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();
	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

}
