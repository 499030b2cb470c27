/*
 * Turns the outcome of an HTTP command into callbacks on the calling activity. doResult maps the
 * negative status codes to error messages. For any other status it stores the response map and
 * passes its "result" entry to doMessage, which parses it into a numeric code. Codes in a fixed
 * list go to the failure callback, with codes 3 and 4 also forcing a new login and resetting the
 * account view, and all other codes go to the success callback. Every callback uses the activity
 * stored by doResult, so doResult must run first.
 */
package cn.galvomex.task;

import cn.galvomex.activity.BaseActivity;
import cn.galvomex.activity.MainActivity;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;

import java.util.Map;

/**
 * 命令处理工具类
 */
public class JsonResultTask {

	/**
	 * Replaced on each doResult call; all later callbacks go to the activity from the latest call.
	 */
	private BaseActivity mContext;
	/**
	 * Response map of the last non-error status, handed whole to the activity callbacks.
	 */
	private Map<String, String> mMapResult;

	public Map<String, String> getmMapResult() {
		return mMapResult;
	}

	public void setmMapResult(Map<String, String> mMapResult) {
		this.mMapResult = mMapResult;
	}

	/**
	 * Any exception while reading the map or handling the result, including one thrown inside an
	 * activity callback, is logged and turned into a generic error callback.
	 */
	protected void onHTTPConnectSuccess(String cmdID) {
		String resString;
		try {
			resString = getmMapResult().get("result");
			LogUtil.i(this, "onCommandSuccess onHTTPConnectSuccess " + cmdID
					+ "  " + resString);
			// A missing "result" entry gives null, and doMessage then makes no callback at all.
			doMessage(resString);
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			LogUtil.i(this, "onHTTPConnectError " + e);
			onHTTPConnectError(cmdID, "操作失败,请重试!");
		}
	}

	public void doResult(BaseActivity context, int statusCode,
			Map<String, String> map) {
		// Cleared before any branch, so it is reset for errors as well as for success.
		App.getInstance().setclicked(false);
		mContext = context;
		String cmdID = map.get("command_id");

		switch (statusCode) {
		case -2:
			onHTTPConnectError(cmdID, "系统错误");
			break;
		case -3:
			// for these commands only every third disconnect is reported
			if (cmdID.equals("0") || cmdID.equals("18") || cmdID.equals("19")
					|| cmdID.equals("20") || cmdID.equals("23")
					|| cmdID.equals("24") || cmdID.equals("26")) {
				// The counter lives on App and is shared by all listed commands. Example: two
				// disconnects give no callback, and the third resets the counter to 0 and reports
				// the error.
				App.getInstance().setdisConnectNumber(
						App.getInstance().getdisConnectNumber() + 1);
				if (App.getInstance().getdisConnectNumber() >= 3) {
					App.getInstance().setdisConnectNumber(0);
					onHTTPConnectError(cmdID, "网络不给力");
				}
				break;
			}
			onHTTPConnectError(cmdID, "网络不给力");
			break;
		case -4:
			onHTTPConnectError(cmdID, "操作太频繁，请稍候再试");
			break;
		// Any status other than -2, -3 and -4 counts as a completed request whose body doMessage
		// handles.
		default:
			setmMapResult(map);
			onHTTPConnectSuccess(cmdID);
			break;
		}
	}

	protected void onHTTPConnectError(String cmdID, String content) {
		mContext.onHTTPConnectErrorCallBack(cmdID, content);
	}

	protected void doMessage(String resString) {
		if (resString != null) {
			String cmdID = getmMapResult().get("command_id");
			String msg = getmMapResult().get("message");
			// Starts at 100 so that a non-numeric result falls to the default branch. For example,
			// "ok" fails to parse, stays 100, and is reported as success.
			int resInt = 100;

			try {
				resInt = Integer.parseInt(resString);
			} catch (Exception e) {
				FileWriterUtil.appendError(e);
			}

			// Codes 30 and 31 are successes, as is any unlisted value such as 0, 2, 32, 37, 39 and
			// above, or a negative other than -1. Every other listed code is a failure.
			switch (resInt) {
			case 1:
				onCommandFail(msg, cmdID, resInt);
				break;
			case -1:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 3:
				// The user is marked for re-login before the failure callback, and the account
				// view is reset after it.
				User.getInstance().setStatus(User.mLoginStatus.LOGIN_AGAIN);
				onCommandFail(msg, cmdID, resInt);
				MainActivity.getInstance().resetMyAccount();
				break;
			case 4:
				User.getInstance().setStatus(User.mLoginStatus.LOGIN_AGAIN);
				onCommandFail(msg, cmdID, resInt);
				MainActivity.getInstance().resetMyAccount();
				break;
			case 5:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 6:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 7:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 8:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 9:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 10:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 11:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 12:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 13:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 14:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 15:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 16:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 17:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 18:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 19:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 20:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 21:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 22:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 23:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 24:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 25:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 26:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 27:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 28:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 29:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 30:
				onCommandSuccess(cmdID, resInt);
				break;
			case 31:
				onCommandSuccess(cmdID, resInt);
				break;
			case 33:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 34:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 35:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 36:
				onCommandFail(msg, cmdID, resInt);
				break;
			case 38:
				onCommandFail(msg, cmdID, resInt);
				break;
			default:
				onCommandSuccess(cmdID, resInt);
			}
		}
	}

	/**
	 * Passes the whole response map so the activity can read fields specific to the command.
	 */
	protected void onCommandSuccess(String cmdID, int resInt) {
		mContext.onCommandSuccessCallBack(cmdID, resInt, mMapResult);

	}

	/**
	 * reason is the server's "message" entry and is null when the reply has none.
	 */
	protected void onCommandFail(String reason, String cmdID, int resInt) {
		LogUtil.i(this, " BaseActivity  onCommandFail" + reason);
		mContext.onCommandFailCallBack(reason, cmdID, resInt, mMapResult);
	}
}
