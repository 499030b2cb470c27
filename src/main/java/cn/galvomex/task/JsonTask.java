/*
 * Sends one JSON command to the server and routes the outcome back through JsonResultTask.
 * doGetCode builds a JSON object from paired name and value arrays and picks the HTTP or HTTPS
 * address from the app setting. It skips the send when isTimeout finds that the same command went
 * out too recently. The async handler converts the reply into a string map and passes it to
 * doResult with the HTTP status. Parse and server failures pass -2 instead, and a failure with a
 * text response passes -3 along with the request's own fields. The fields must include a numeric
 * command_id, which indexes the per-command time arrays.
 */
package cn.galvomex.task;

import cn.galvomex.activity.BaseActivity;
import cn.galvomex.app.model.App;
import cn.galvomex.constant.Constant;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.JsonUtil;
import cn.galvomex.utils.LogUtil;

import com.ta.util.TALogger;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.JsonHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络访问类
 */
public class JsonTask {

	/**
	 * Replaced by each converted response. Early error paths pass whatever it holds, which is
	 * empty on a fresh instance.
	 */
	private Map<String, String> mJsonMap = new HashMap<String, String>();
	private BaseActivity mActivity;
	private JSONObject mJsonObject;
	private JsonResultTask mJsonResultTask = new JsonResultTask();
	private String mUrlStr;

	/**
	 * 访问网络，获取信息
	 * 
	 * @param activity
	 *            网络连接的Activity
	 * @param strJsonValue
	 *            网络封装的值 jsonstr
	 * @param strJsonName
	 *            网络封装的名称 jsonname
	 * @param urlStr
	 *            发送的url地址
	 * @return 是否成功
	 */
	public Boolean doGetCode(BaseActivity activity, String[] strJsonValue,
			String[] strJsonName, String urlStr) {
		mActivity = activity;
		mUrlStr = urlStr;
		mJsonObject = new JSONObject();

		try {
			// Pairs names and values by index; names beyond the value count are ignored.
			for (int i = 0; i < strJsonValue.length; i++) {
				mJsonObject.put(strJsonName[i], strJsonValue[i]);
			}
		} catch (JSONException e) {
			FileWriterUtil.appendError(e);
			e.printStackTrace();
			int statusCode = -2;
			mJsonResultTask.doResult(mActivity, statusCode, mJsonMap);
			return false;
		}
		try {
			HttpEntity enty = new StringEntity(mJsonObject.toString(), "UTF-8");
			AsyncHttpClient asyncHttpClient = JsonClient.getInstance();
			LogUtil.i(this, "SendJsonData  " + mJsonObject.toString());
			String json_url = Constant.SERVERURL;
			// Also overwrites the shared Constant.SCHEMA used to build the URL below, and adds the
			// key header to the shared client.
			if (App.getInstance().getisHttps()) {
				Constant.SCHEMA = "https://";
				json_url = Constant.SERVERURLs;
				asyncHttpClient.addHeader("key",
						"YOUR_API_KEY");
			} else
				Constant.SCHEMA = "http://";
			LogUtil.i(this, "SendJsonUrl  " + json_url);
			// getString throws when command_id is absent, and parseInt throws when it is not
			// numeric. Both reach the outer catch and are reported as status -2.
			String CommandId = mJsonObject.getString("command_id");
			// A throttled command returns here with no request and no callback.
			if (!isTimeout(Integer.parseInt(CommandId))) {
				return false;
			}
			LogUtil.i(this, "SendUrl  " + Constant.SCHEMA + json_url + mUrlStr);
			asyncHttpClient.post(mActivity, Constant.SCHEMA + json_url + mUrlStr,
					enty, "application/json", new JsonHttpResponseHandler() {
						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(int statusCode,
								JSONObject response) {
							super.onSuccess(statusCode, response);
							try {
								mJsonMap = (Map<String, String>) (Map) JsonUtil
										.toMap(response);
								System.out.println("response" + response);
							} catch (final JSONException e) {
								System.out.println("response1");
								FileWriterUtil.appendError(e);
								// Reports a system error to doResult, and mJsonMap keeps its
								// previous contents.
								statusCode = -2;
								e.printStackTrace();
							}
							mJsonResultTask.doResult(mActivity, statusCode,
									mJsonMap);
						}

						@Override
						public void onFailure(Throwable e,
								JSONObject errorResponse) {
							super.onFailure(e, errorResponse);
							int statusCode = -2;
							System.out.println("response2");
							mJsonResultTask.doResult(mActivity, statusCode,
									mJsonMap);
						}

						@SuppressWarnings("unchecked")
						@Override
						public void onFailure(Throwable e, String response) {
							// Uses the request's own fields as the map so that doResult can read
							// its command_id for the disconnect counter.
							int statusCode = -3;
							try {
								mJsonMap = (Map<String, String>) (Map) JsonUtil
										.toMap(mJsonObject);
							} catch (JSONException e1) {
								FileWriterUtil.appendError(e1);
								e1.printStackTrace();
							}
							mJsonResultTask.doResult(mActivity, statusCode,
									mJsonMap);
						}

						@Override
						public void onFailure(final Throwable e) {
							TALogger.i(mActivity, "Request failed to complete");
						}
					});
		} catch (Exception e) {
			int statusCode = -2;
			System.out.println("response3");
			mJsonResultTask.doResult(mActivity, statusCode, mJsonMap);
		}
		// Also returned after an exception, once the -2 error has been reported.
		return true;
	}

	/**
	 * Returns false if the same command was sent too recently, otherwise
	 * records the current time for the command and returns true.
	 */
	boolean isTimeout(int CommandId) {
		boolean isTimeout = true;
		String CurrentDate = DateUtil.getCurrentDate();
		// Stored times have second precision, so diff is always a multiple of 1000 ms.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// CommandId indexes both App.CommandTimequeu and Constant.HTTP_SEND_TIME, so it must lie
		// within both arrays.
		if (App.CommandTimequeu[CommandId] != null
				&& !App.CommandTimequeu[CommandId].equals("")) {
			String beforetime = App.CommandTimequeu[CommandId];
			try {
				Date d1 = df.parse(CurrentDate);
				Date d2 = df.parse(beforetime);
				long diff = d1.getTime() - d2.getTime();// 这样得到的差值是毫秒级别
				// Sending is allowed when the clock went backwards, or when the gap reaches either
				// the server timeout or the command's own interval. Example: if HTTP_SEND_TIME[5]
				// were 2000 and command 5 was last sent 1 second ago, diff is 1000 and the send is
				// refused.
				if (diff < 0 || diff >= Constant.SERVER_TIMEOUT
						|| diff >= Constant.HTTP_SEND_TIME[CommandId]) {
					App.CommandTimequeu[CommandId] = CurrentDate;
					isTimeout = true;
				} else
					isTimeout = false;
			} catch (final Exception e) {
				// An unparseable stored time is overwritten, and the send is allowed.
				App.CommandTimequeu[CommandId] = CurrentDate;
				isTimeout = true;
			}
		} else {
			App.CommandTimequeu[CommandId] = CurrentDate;
			isTimeout = true;
		}
		return isTimeout;
	}
}
