/*
 * Sends account-related requests (user info, SMS codes, registration, profile edits, app version,
 * feedback, orders, payments, tickets, messages, notices, menus, refunds) through JsonTask and
 * routes each reply back to the screen that asked for it. Every do* method stores the calling
 * activity in mCtMap under its command id, sets App's https flag, and posts named fields plus a
 * per-command sequence number taken from SendIndex. Replies come back through onCommandSuccess,
 * onCommandFail or onHTTPConnectError. The first two pass through ctrlUserInfo, which drops
 * replies older than the last one accepted in ReceiveIndex; onCommandSuccess then calls the
 * handler named in mFunMap by reflection. Handlers update the User, Cars and Notify singletons and
 * refresh the registered activity, using static paging flags that were set when the request was
 * sent.
 */
package cn.galvomex.app.command;

import android.os.Message;

import cn.galvomex.activity.BaseActivity;
import cn.galvomex.activity.CarExperienceActivity;
import cn.galvomex.activity.LeftSettingAliPayActivity;
import cn.galvomex.activity.LeftSettingSoftwareActivity;
import cn.galvomex.activity.LeftTicketActivity;
import cn.galvomex.activity.LeftUserMessageActivity;
import cn.galvomex.activity.MainActivity;
import cn.galvomex.activity.ModifyNickNameActivity;
import cn.galvomex.activity.R;
import cn.galvomex.activity.RegisterFirstActivity;
import cn.galvomex.activity.RegisterSecondActivity;
import cn.galvomex.activity.RemainingrolloutActivity;
import cn.galvomex.activity.RightSelfCarRecordActivity;
import cn.galvomex.activity.RightSelfCarRecordDetailActivity;
import cn.galvomex.activity.RightSelfFeedBackActivity;
import cn.galvomex.activity.RightSelfPayRecordActivity;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.Notify;
import cn.galvomex.app.model.User;
import cn.galvomex.task.JsonTask;
import cn.galvomex.utils.DateUtil;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ProgressUtil;
import cn.galvomex.version.UpdateManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance acts both as the request sender and as the Command callback for the whole
 * user module. The callbacks look up per-id state written by the do* methods, so a reply can only
 * reach a screen whose request has gone out through this same instance.
 */
public class UserCommand implements Command {
	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static UserCommand mUserCommand = null;
	/**
	 * Holds the activity that issued the latest request for each command id, keyed by the same
	 * string sent as "command_id". A second request with the same id replaces the earlier entry,
	 * so the reply to either request goes to the newer activity. Most senders also store their
	 * context under the key "onHTTPConnectError".
	 */
	private Map<String, BaseActivity> mCtMap = new HashMap<String, BaseActivity>();
	/**
	 * Paging mode for the car-record list, set by doGetUserRecords and read when its reply
	 * arrives: -1 starts a fresh list, 1 appends the new page and 2 puts the new page in front.
	 * payRecordstatus and ticketRecordstatus follow the same scheme for their own lists.
	 */
	private static int carRecordstatus = 0;
	private static int payRecordstatus = 0;
	private static int ticketRecordstatus = 0;
	private static int userMessagestatus = 0;

	/**
	 * Maps a command id such as "22" to the name of a public handler method on this class.
	 * onCommandSuccess looks the handler up by this name, and commandCorrect accepts only ids that
	 * have an entry here.
	 */
	private Map<String, String> mFunMap = new HashMap<String, String>();

	/**
	 * Per-command counters for outgoing requests. Each do* method post-increments its counter and
	 * sends the old value as "index", so consecutive requests carry 0, 1, 2 and so on.
	 */
	public static class SendIndex {
		public static int getUserInfo = 0;
		public static int getUserExtra = 0;
		public static int getCode = 0;
		public static int verifyCode = 0;
		public static int setNameID = 0;
		public static int login = 0;
		public static int logOut = 0;
		public static int setNickName = 0;
		public static int setID = 0;
		public static int getNickName = 0;
		public static int getVersion = 0;
		public static int getUserLevel = 0;
		public static int getUserPoint = 0;
		public static int feedback = 0;
		public static int getUserRecords = 0;
		public static int getNotify = 0;
		public static int getUserPay = 0;
		public static int carFeedBack = 0;
		public static int getCarFeedBackOptions = 0;
		public static int setTicket = 0;
		public static int getTicket = 0;
		public static int getMenus = 0;
		public static int getWxPay  = 0;
		public static int getUserMessage  = 0;
		public static int getRefundRent = 0;
		public static int getRefundBalance = 0;
		public static int getRechargeAccount = 0;
	}

	/**
	 * Highest "index" accepted so far for each command, kept by ctrlUserInfo. A reply whose index
	 * is below this value is discarded, so a slow reply to an older request cannot overwrite the
	 * state left by a newer one.
	 */
	public static class ReceiveIndex {
		public static int getUserInfo = 0;
		public static int getUserExtra = 0;
		public static int getCode = 0;
		public static int verifyCode = 0;
		public static int setNameID = 0;
		public static int setNickName = 0;
		public static int setID = 0;
		public static int getVersion = 0;
		public static int feedback = 0;
		public static int getUserRecords = 0;
		public static int getNotify = 0;
		public static int getUserPay = 0;
		public static int carFeedBack = 0;
		public static int getCarFeedBackOptions = 0;
		public static int setTicket = 0;
		public static int getTicket = 0;
		public static int getMenus = 0;
		public static int getWxPay  = 0; 
		public static int getUserMessage = 0;
		public static int getRefundRent = 0;
		public static int getRefundBalance = 0;
		public static int getRechargeAccount = 0;
	}

	/**
	 * Builds the instance on first call. The private constructor fills mFunMap, so reflective
	 * dispatch has its table ready before any request can be sent.
	 */
	public static UserCommand getInstance() {
		if (mUserCommand == null) {
			mUserCommand = new UserCommand();
		}
		return mUserCommand;
	}

	/**
	 * Private so that all callers share the single instance, and with it the context map and the
	 * dispatch table.
	 */
	private UserCommand() {
		initFunMap();
	}

	// Maps command ids to the success handlers invoked by reflection
	private void initFunMap() {
		// The keys must match the command id each do* method sends and the id passed back to
		// onCommandSuccess. An id sent without an entry here, such as "26" before its put, would
		// make getMethod receive a null name and end up in the exception branch.
		mFunMap.put("0", "onCommandSuccessGetUserInfo");
		mFunMap.put("1", "onCommandSuccessGetCode");
		mFunMap.put("2", "onCommandSuccessVerifyCode");
		mFunMap.put("3", "onCommandSuccessSetNameID");
		mFunMap.put("6", "onCommandSuccessSetNickName");
		mFunMap.put("7", "onCommandSuccessSetID");
		mFunMap.put("11",
				"onCommandSuccessGetSoftwareVersion");
		mFunMap.put("21", "onCommandSuccessFeedBack");
		mFunMap.put("22",
				"onCommandSuccessGetUserRecords");
		mFunMap.put("24", "onCommandSuccessGetNotify");
		mFunMap.put("26", "onCommandSuccessGetUserExtraInfo");
		mFunMap.put("27", "onCommandSuccessGetUserPay");
		mFunMap.put("28", "onCommandSuccessCarFeedBack");
		mFunMap.put("29", "onCommandSuccessCarFeedBackOptions");
		mFunMap.put("31", "onCommandSuccessSetTicket");
		mFunMap.put("32", "onCommandSuccessGetTicket");
		mFunMap.put("36", "onCommandSuccessGetMenus");
		mFunMap.put("38", "onCommandSuccessGetWxPay");
		mFunMap.put("42", "onCommandSuccessGetUserMessage");
		mFunMap.put("46", "onCommandSuccessRefundrent");
		mFunMap.put("45", "onCommandSuccessRefundbalance");
		mFunMap.put("47", "onCommandSuccessGetRechargeAccount");

	}

	/**
	 * Returns true only when both the stored username and the stored password are non-empty.
	 * Requests that need credentials are skipped entirely when it returns false, so no context is
	 * registered and no counter moves.
	 */
	private static Boolean judgeValid() {
		if (User.getInstance().getUserName().equals("")
				|| User.getInstance().getPassword().equals("")) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fetches the profile fields (level, point, score, nickname, has_id, money, bonus) for the
	 * stored account. The reply is handled by onCommandSuccessGetUserInfo, which casts the
	 * registered context to MainActivity.
	 */
	public void doGetUserInfo(BaseActivity context) {
		if (UserCommand.judgeValid()) {
			App.getInstance().setisHttps(true);
			mCtMap.put("0", context);
			JsonTask mJsonTask = new JsonTask();
			// The value array and the key array are parallel: position n of the first is sent
			// under the name at position n of the second. The index is taken before the increment,
			// so the first request sends "0" and leaves the counter at 1.
			mJsonTask.doGetCode(context, new String[] { "0",
					User.getInstance().getUserName(),
					User.getInstance().getPassword(),
					Integer.toString(SendIndex.getUserInfo++) }, new String[] {
					"command_id", "username", "password", "index" },
					"api/user/get_user_info");
			// Wrap-around guard. When the post-increment has just sent MAX_VALUE - 1, the counter
			// now equals MAX_VALUE, so both counters go back to 0. The next request then sends
			// "0", and a receive floor of 0 still accepts it.
			if (SendIndex.getUserInfo == Integer.MAX_VALUE)
				ReceiveIndex.getUserInfo = SendIndex.getUserInfo = 0;
		}
	}
	
	/**
	 * Fetches the secondary account fields (black, total_miles, current_money, logined, deposit,
	 * guide, showguide). Only a stored username and password allow the request, and no progress
	 * dialog is shown for it.
	 */
	public void doGetUserExtraInfo(BaseActivity context){
		LogUtil.i(this, "doGetUserExtraInfo ");
		if (UserCommand.judgeValid()) {
			App.getInstance().setisHttps(true);
			mCtMap.put("26", context);
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(context, new String[] { "26",
					User.getInstance().getUserName(),
					User.getInstance().getPassword(),
					Integer.toString(SendIndex.getUserExtra++) }, new String[] {
					"command_id", "username", "password", "index" },
					"api/user/get_user_extra");
			if (SendIndex.getUserExtra == Integer.MAX_VALUE)
				ReceiveIndex.getUserExtra = SendIndex.getUserExtra = 0;
		}
	}
	/**
	 * Asks the server to prepare a WeChat payment for the given value. The reply goes to
	 * onCommandSuccessGetWxPay, which passes the signed fields to LeftSettingAliPayActivity.
	 * Unlike most paths here, the "38" reply is not checked against ReceiveIndex in ctrlUserInfo.
	 */
	public void doGetWxPay(BaseActivity context, String value) {
		LogUtil.i(this, "doGetWxPay ");
		if (UserCommand.judgeValid()) {
			mCtMap.put("38", context);
			App.getInstance().setisHttps(true);			
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(context, new String[] { "38",
					User.getInstance().getUserName(),
					User.getInstance().getPassword(),
					Integer.toString(SendIndex.getWxPay++),
					value }, new String[] {
					"command_id", "username", "password", "index", "value" },
					"/api/user/wechatpay_request");
			if (SendIndex.getWxPay == Integer.MAX_VALUE)
				ReceiveIndex.getWxPay = SendIndex.getWxPay = 0;
		}
	}
	/**
	 * Requests an SMS code for a username that is not yet stored, so no password is sent and the
	 * https flag is turned off for this call. The reply handler casts the context to
	 * RegisterFirstActivity to start its countdown.
	 */
	public void doGetCode(BaseActivity context, String username) {
		App.getInstance().setisHttps(false);		
		mCtMap.put("1", context);
		JsonTask mJsonTask = new JsonTask();
		// JsonTask.doGetCode reports whether a request actually went out. When it did, a timed
		// progress dialog is shown. When it did not, App's clicked flag is cleared so the button
		// that triggered it can be pressed again.
		boolean isSending = mJsonTask.doGetCode(context, new String[] {
				"1", username,
				Integer.toString(SendIndex.getCode++) }, new String[] { "command_id",
				"username", "index" }, "api/user/request_code");

		if (isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.getCode == Integer.MAX_VALUE)
			ReceiveIndex.getCode = SendIndex.getCode = 0;
	}

	/**
	 * Checks the SMS code for the username. The reply either logs the user in directly or moves to
	 * the second registration screen, depending on resInt.
	 */
	public void doVerifyCode(BaseActivity context, String username,
			String code) {
		mCtMap.put("2", context);		
		// Also stored under the fixed key "onHTTPConnectError", so the latest sender is still
		// known by that name whatever command id fails.
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "2",
				username, code,
				Integer.toString(SendIndex.verifyCode++) }, new String[] { "command_id",
				"username", "code", "index" }, "api/user/verification");
		if (isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.verifyCode == Integer.MAX_VALUE)
			ReceiveIndex.verifyCode = SendIndex.verifyCode = 0;
	}

	/**
	 * Sends the registration details (nickname, inviter, id number, vender) together with the
	 * credentials that onCommandSuccessVerifyCode stored. On success the handler marks the user as
	 * new, saves it and opens the main screen.
	 */
	public void doSetNameID(BaseActivity context, String nickname,
			String inviter, String id, String vender) {
		mCtMap.put("3", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "3",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), nickname, inviter,
				Integer.toString(SendIndex.setNameID++), id, vender },
				new String[] { "command_id", "username", "password",
						"nickname", "inviter", "index", "id_number", "vender" },
				"api/user/setting");

		if (isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.setNameID == Integer.MAX_VALUE)
			ReceiveIndex.setNameID = SendIndex.setNameID = 0;
	}

	/**
	 * Changes the nickname on the server. The local copy is only updated in the success handler,
	 * which reads ModifyNickNameActivity.mNickname, so that field must still hold the submitted
	 * value when the reply arrives.
	 */
	public void doSetNickName(BaseActivity context, String nickname) {
		mCtMap.put("6", context);		
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "6",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), nickname,
				Integer.toString(SendIndex.setNickName++) }, new String[] {
				"command_id", "username", "password", "nickname", "index" },
				"api/user/update_nickname");

		if (isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.setNickName == Integer.MAX_VALUE)
			ReceiveIndex.setNickName = SendIndex.setNickName = 0;
	}

	/**
	 * Binds an id number to the account. On success the handler sets the id status to "true",
	 * saves the user and closes the calling screen.
	 */
	public void doSetID(BaseActivity context, String id) {
		mCtMap.put("7", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "7",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), id,
				Integer.toString(SendIndex.setID++) }, new String[] {
				"command_id", "username", "password", "id_number", "index" },
				"api/user/set_id_number");

		if (isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.setID == Integer.MAX_VALUE)
			ReceiveIndex.setID = SendIndex.setID = 0;
	}

	/**
	 * Asks for the latest app version. Unlike the other credentialed requests, it still goes out
	 * without a stored account.
	 */
	public void doGetSoftwareVersion(BaseActivity context) {
		String name = User.getInstance().getUserName();
		// Without valid credentials the request is sent under the fixed username literal below, so
		// a version check also works before login.
		if (UserCommand.judgeValid() == false) {
			name = "demoaccount";
		}
		App.getInstance().setisHttps(true);		
		mCtMap.put("11", context);
		mCtMap.put("onHTTPConnectError", context);		
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] {
				"11", name,
				Integer.toString(SendIndex.getVersion++) }, new String[] {
				"command_id", "username", "index" },
				"api/app/lastest_version");
		// When the check is started from MainActivity no progress dialog is shown and the clicked
		// flag is simply cleared. Any other screen, such as the settings page, gets the spinner
		// while the request is in flight.
		if (!context.getClass().equals(MainActivity.class)) {
			if (isSending) {
				ProgressUtil.showProgressWithTime(context);
			} else {
				App.getInstance().setclicked(false);
			}
		} else {
			App.getInstance().setclicked(false);		
		}
		if (SendIndex.getVersion == Integer.MAX_VALUE)
			ReceiveIndex.getVersion = SendIndex.getVersion = 0;
	}

	/**
	 * Submits free-text app feedback. The success handler shows a thank-you toast and closes the
	 * calling screen.
	 */
	public void doFeedBack(BaseActivity context, String feedback) {
		mCtMap.put("21", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "21",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), feedback,
				Integer.toString(SendIndex.feedback++) }, new String[] {
				"command_id", "username", "password", "feedback", "index" },
				"api/app/feedback");

		if (isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.feedback == Integer.MAX_VALUE)
			ReceiveIndex.feedback = SendIndex.feedback = 0;

	}

	/**
	 * Loads one page of rental orders. order_id acts as a cursor, and dir chooses the direction of
	 * the page relative to it.
	 */
	public void doGetUserRecords(BaseActivity context, String order_id,
			String size, String dir) {
		mCtMap.put("22", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		// Sets carRecordstatus, which is read when the reply arrives. An order_id of "-1" starts a
		// fresh list (-1), dir "0" puts the page in front (2), and any other dir appends (1). For
		// example, order_id "105" with dir "1" gives 1, so the rows are appended.
		if (order_id.equals("-1"))
			carRecordstatus = -1;
		else if (dir.equals("0"))
			carRecordstatus = 2;
		else
			carRecordstatus = 1;
		JsonTask mJsonTask = new JsonTask();
		// The return value is ignored here, so this list load neither shows a progress dialog nor
		// clears the clicked flag.
		mJsonTask.doGetCode(context, new String[] { "22",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), order_id, size, dir,
				Integer.toString(SendIndex.getUserRecords++) }, new String[] {
				"command_id", "username", "password", "order_id", "size",
				"dir", "index" }, "api/user/orders");
		if (SendIndex.getUserRecords == Integer.MAX_VALUE)
			ReceiveIndex.getUserRecords = SendIndex.getUserRecords = 0;
	}
	
	/**
	 * Loads user messages with the same cursor fields as the order list, but sets no paging flag,
	 * because its handler always replaces the whole message list.
	 */
	public void doGetUserMessage(BaseActivity context, String order_id,
			String size, String dir) {
		mCtMap.put("42", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "42",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), order_id, size, dir,
				Integer.toString(SendIndex.getUserMessage++) }, new String[] {
				"command_id", "username", "password", "order_id", "size",
				"dir", "index" }, "/api/user/get_message");
		// The spinner needs both a network connection reported by App and a request that actually
		// went out. Otherwise the clicked flag is released so the user can try again.
		if (App.getInstance().getNetWorkStatus() && isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.getUserMessage == Integer.MAX_VALUE)
			ReceiveIndex.getUserMessage = SendIndex.getUserMessage = 0;
	}

	/**
	 * Fetches the notices for the user's location. It runs with https off and sends no password,
	 * and its reply replaces the whole notice list.
	 */
	public void doGetNotify(BaseActivity context) {
		mCtMap.put("24", context);
		mCtMap.put("onHTTPConnectError", context);	
		App.getInstance().setisHttps(false);				
		String latitude;
		String lontitude;
		String city;
		// When either coordinate is 0 the location is treated as unknown, and "0", "0" and an
		// empty city are sent. Coordinates are ints and are sent as decimal strings.
		if (User.getInstance().getLatitude() == 0
				|| User.getInstance().getLontitude() == 0) {
			latitude = "0";
			lontitude = "0";
			city = "";
		} else {
			latitude = Integer.toString(User.getInstance().getLatitude());
			lontitude = Integer.toString(User.getInstance().getLontitude());
			city = User.getInstance().getCity();
		}
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(context, new String[] { "24",
				User.getInstance().getUserName(), latitude, lontitude, city,
				Integer.toString(SendIndex.getNotify++)}, new String[] {
				"command_id", "username", "latitude", "longitude", "city",
				"index" }, "api/app/get_notify");
		if (SendIndex.getNotify == Integer.MAX_VALUE)
			ReceiveIndex.getNotify = SendIndex.getNotify = 0;
	}

	/**
	 * Loads one page of tickets. ticketRecordstatus is derived from order_id and dir the same way
	 * as for car records, and the handler reads it to clear, append or prepend.
	 */
	public void doGetTicket(BaseActivity context, String order_id,
			String size, String dir) {
		mCtMap.put("32", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		if (order_id.equals("-1"))
			ticketRecordstatus = -1;
		else if (dir.equals("0"))
			ticketRecordstatus = 2;
		else
			ticketRecordstatus = 1;
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "32",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), order_id, size, dir,
				Integer.toString(SendIndex.getTicket++) }, new String[] {
				"command_id", "username", "password", "order_id", "size",
				"dir", "index" }, "api/user/tickets");
		if (App.getInstance().getNetWorkStatus() && isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.getTicket == Integer.MAX_VALUE)
			ReceiveIndex.getTicket = SendIndex.getTicket = 0;
	}

	/**
	 * Submits a rating for the car in Cars' return-car slot. The car id is read from that slot
	 * when the request is built.
	 */
	public void doEvaluate(BaseActivity context, String type, String rank,
			String description) {
		// With no returned car there is nothing to rate, so the screen is simply closed and no
		// request is sent.
		if (Cars.getInstance().getReturnCar() == null) {
			context.onBackPressed();
		} else {
			mCtMap.put("28", context);
			mCtMap.put("onHTTPConnectError", context);			
			App.getInstance().setisHttps(true);			
			JsonTask mJsonTask = new JsonTask();
			mJsonTask.doGetCode(context, new String[] { "28",
					User.getInstance().getUserName(),
					User.getInstance().getPassword(), type, rank, description,
					Cars.getInstance().getReturnCar().carId,
					Integer.toString(SendIndex.carFeedBack++) }, new String[] {
					"command_id", "username", "password", "type", "rank",
					"description", "carid", "index" }, "api/rent/car_feedback");
			if (SendIndex.carFeedBack == Integer.MAX_VALUE)
				ReceiveIndex.carFeedBack = SendIndex.carFeedBack = 0;
		}
	}
	
	/**
	 * Fetches the selectable reasons for car feedback. The handler rebuilds
	 * Cars.feedBackOptionList and refreshes the screen only if it is a CarExperienceActivity.
	 */
	public void doGetFeedBackOptions(BaseActivity context){
		mCtMap.put("29", context);
		mCtMap.put("onHTTPConnectError", context);			
		App.getInstance().setisHttps(true);			
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(context, new String[] { "29",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), 
				Integer.toString(SendIndex.getCarFeedBackOptions++) }, new String[] {
				"command_id", "username", "password", 
				 "index" }, "api/rent/car_feedback_options");
		if (SendIndex.getCarFeedBackOptions == Integer.MAX_VALUE)
			ReceiveIndex.getCarFeedBackOptions = SendIndex.getCarFeedBackOptions = 0;
	}

	/**
	 * Redeems a ticket code with no caller-supplied context. MainActivity's instance is registered
	 * and used instead, so the result toast appears through the main screen.
	 */
	public void doSetTicket(String ticket) {
		mCtMap.put("31", MainActivity.getInstance());
		mCtMap.put("onHTTPConnectError", MainActivity.getInstance());		
		App.getInstance().setisHttps(true);		
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(MainActivity.getInstance(), new String[] {
				"31", User.getInstance().getUserName(),
				User.getInstance().getPassword(),
				Integer.toString(SendIndex.setTicket++), ticket }, new String[] {
				"command_id", "username", "password", "index", "ticket" },
				"api/user/addticket");
		if (SendIndex.setTicket == Integer.MAX_VALUE)
			ReceiveIndex.setTicket = SendIndex.setTicket = 0;
	}

	/**
	 * Loads one page of recharge records. payRecordstatus is set from order_id and dir exactly as
	 * for car records before the request is sent.
	 */
	public void doGetUserPay(BaseActivity context, String order_id,
			String size, String dir) {
		mCtMap.put("27", context);
		mCtMap.put("onHTTPConnectError", context);		
		App.getInstance().setisHttps(true);		
		if (order_id.equals("-1"))
			payRecordstatus = -1;
		else if (dir.equals("0"))
			payRecordstatus = 2;
		else
			payRecordstatus = 1;
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] { "27",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), order_id, size, dir,
				Integer.toString(SendIndex.getUserPay++) }, new String[] {
				"command_id", "username", "password", "order_id", "size",
				"dir", "index" }, "api/user/pay");
		if (App.getInstance().getNetWorkStatus() && isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}
		if (SendIndex.getUserPay == Integer.MAX_VALUE)
			ReceiveIndex.getUserPay = SendIndex.getUserPay = 0;
	}

	/**
	 * Fetches the menu entries for the user's location, with the same zero-coordinate fallback as
	 * doGetNotify and with https off.
	 */
	public void doGetMenus(BaseActivity context) {
		mCtMap.put("36", context);
		mCtMap.put("onHTTPConnectError", context);
		App.getInstance().setisHttps(false);	
		String latitude;
		String lontitude;
		String city;
		if (User.getInstance().getLatitude() == 0
				|| User.getInstance().getLontitude() == 0) {
			latitude = "0";
			lontitude = "0";
			city = "";
		} else {
			latitude = Integer.toString(User.getInstance().getLatitude());
			lontitude = Integer.toString(User.getInstance().getLontitude());
			city = User.getInstance().getCity();
		}
		JsonTask mJsonTask = new JsonTask();
		mJsonTask.doGetCode(context, new String[] { "36",
				User.getInstance().getUserName(), latitude, lontitude, city,
				Integer.toString(SendIndex.getMenus++)}, new String[] {
				"command_id", "username", "latitude", "longitude", "city",
				"index" }, "api/app/get_menus");
		if (SendIndex.getMenus == Integer.MAX_VALUE)
			ReceiveIndex.getMenus = SendIndex.getMenus = 0;
	}

	/**
	 * Asks for a refund on one rental record, giving a reason. The reply handler shows the server
	 * message and calls refundSuccess on the detail screen.
	 */
	public void doRefundRent(BaseActivity context, String recordid, String reason) {
		mCtMap.put("46", context);
		mCtMap.put("onHTTPConnectError", context);
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] {
				"46",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), 
				recordid, reason,
				Integer.toString(SendIndex.getRefundRent++) },
				new String[] { "command_id", "username", "password",
						"recordid", "reason", "index" },
				"api/user/refund_rent");
		if (App.getInstance().getNetWorkStatus() && isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}

		if (SendIndex.getRefundRent == Integer.MAX_VALUE)
			ReceiveIndex.getRefundRent = SendIndex.getRefundRent = 0;
	}
	
	/**
	 * Requests that money from the balance be paid out to the given account. The reply handler
	 * shows the server message and calls showMessage on RemainingrolloutActivity.
	 */
	public void doRefundBalance(BaseActivity context, String account, String money) {
		mCtMap.put("45", context);
		mCtMap.put("onHTTPConnectError", context);
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] {
				"45",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), 
				account, money,
				Integer.toString(SendIndex.getRefundBalance++) },
				new String[] { "command_id", "username", "password",
						"account", "money", "index" },
				"api/user/refund_balance");
		if (App.getInstance().getNetWorkStatus() && isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}

		if (SendIndex.getRefundBalance == Integer.MAX_VALUE)
			ReceiveIndex.getRefundBalance = SendIndex.getRefundBalance = 0;
	}
	
	/**
	 * Fetches the accounts stored for balance payouts. The handler replaces User's account list
	 * only when the reply holds at least one entry.
	 */
	public void doGetRechargeAccount(BaseActivity context) {
		mCtMap.put("47", context);
		mCtMap.put("onHTTPConnectError", context);
		App.getInstance().setisHttps(true);
		JsonTask mJsonTask = new JsonTask();
		boolean isSending = mJsonTask.doGetCode(context, new String[] {
				"47",
				User.getInstance().getUserName(),
				User.getInstance().getPassword(), 
				Integer.toString(SendIndex.getRechargeAccount++) },
				new String[] { "command_id", "username", "password",
						"index" },
				"api/user/get_recharge_account");
		if (App.getInstance().getNetWorkStatus() && isSending) {
			ProgressUtil.showProgressWithTime(context);
		} else {
			App.getInstance().setclicked(false);
		}

		if (SendIndex.getRechargeAccount == Integer.MAX_VALUE)
			ReceiveIndex.getRechargeAccount = SendIndex.getRechargeAccount = 0;
	}
	
	/**
	 * Common entry for successful replies. It first checks the reply's order, then hides the
	 * progress dialog, then calls the handler named in mFunMap with the same three arguments.
	 */
	@Override
	public void onCommandSuccess(String cmdID, int resInt,
			Map<String, String> map) {
		LogUtil.i(this, "onCommandSuccess User id " + cmdID + "  " + map);
		// Read before the try block so the catch block and the final refresh can use it. It stays
		// null when no request with this id was sent through this instance.
		BaseActivity context = mCtMap.get(cmdID);
		try {
			// Stale or unparseable replies return here before the progress dialog is hidden, so a
			// spinner started by a newer request stays visible until that request's own reply
			// arrives.
			if (ctrlUserInfo(cmdID, map) == false) {
				return;
			}
			// Hidden before dispatch, so a handler that opens a new screen does not leave the
			// dialog over it.
			ProgressUtil.hideProgress();
			// Dispatch to the handler registered for this command id
			Method method = this.getClass().getMethod(mFunMap.get(cmdID),
					String.class, int.class, Map.class);
			// The handler must be public and take exactly (String, int, Map). A missing name in
			// mFunMap or a handler that throws ends in the catch below, which logs the id and the
			// resolved name and shows a failure toast.
			method.invoke(this, cmdID, resInt, map);
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			FileWriterUtil.appendLog("onCommandSuccess Exception mFunMap " + mFunMap.get(cmdID));
			LogUtil.i(this, "onCommandSuccess Exception " + e);
			context.makeToast("获取用户信息失败,请重试!");
		}
		// Whenever a context was registered for this id, the main screen's registration status is
		// refreshed after any handled reply, even when the handler failed.
		if (context != null)
			MainActivity.getInstance().refreshRegStatus();
	}

	/**
	 * Copies the profile fields into User and persists them only when something changed. It then
	 * keeps the low-balance notice in Notify in step with the balance.
	 */
	public void onCommandSuccessGetUserInfo(String cmdID, int resInt,
			Map<String, String> map) {
		MainActivity context = null;
		try {
			// The cast assumes the "0" request was made from MainActivity. A ClassCastException
			// lands in the catch, where context is still null and so no toast is shown.
			context = (MainActivity) mCtMap.get(cmdID);

			if (cmdID.equals("0") == true && resInt == 0) {
				String tmplevel = map.get("level");
				String tmpPoint = map.get("point");
				String tmpScore = map.get("score");
				String tmpNickName = map.get("nickname");
				String tmpIdStatus = map.get("has_id");
				String tmpMoney = map.get("money");
				String tmpBonus = map.get("bonus");

				// Any one differing field triggers a full overwrite and one updataUser call, so an
				// unchanged profile costs no database write. The nickname, score and money
				// comparisons are skipped while the local value is null.
				if (User.getInstance().getLevel().equals(tmplevel) == false
						|| User.getInstance().getPoint().equals(tmpPoint) == false
						|| (User.getInstance().getNickName() != null && User.getInstance().getNickName().equals(tmpNickName) == false)
						|| User.getInstance().getIdStatus()
								.equals(tmpIdStatus) == false
						|| User.getInstance().getBonus()
								.equals(tmpBonus) == false
						|| (User.getInstance().getScore() != null && User
								.getInstance().getScore().equals(tmpScore) == false)
						|| (User.getInstance().getLeftMoney() != null && User.getInstance().getLeftMoney().equals(tmpMoney) == false)) {
					User.getInstance().setLevel(tmplevel);
					User.getInstance().setPoint(tmpPoint);
					User.getInstance().setScore(tmpScore);
					User.getInstance().setNickName(tmpNickName);
					User.getInstance().setIdStatus(tmpIdStatus);
					User.getInstance().setLeftMoney(tmpMoney);
					User.getInstance().setBonus(tmpBonus);
					User.getInstance().updataUser(context);
				} 

				// Show a low-balance notice once, or drop it when the balance is sufficient
				Boolean hasNotify = false;
				// Compares the spendable amount against 5. For example, money "12.0" and deposit
				// "10.0" give 2.0, which adds the notice once; money "20" and deposit "10" give
				// 10, which falls through to the removal loop.
				if (Double.valueOf(User.getInstance().getLeftMoney())
						- Double.valueOf(User.getInstance().getDeposit()) < 5) {
					// The notice is matched by its exact content string, so changing the text here
					// without changing the same literal in the removal loop would stop it from
					// being found.
					for (int i = 0; i < Notify.getInstance().getNotifyInfos()
							.size(); i++) {
						if (Notify.getInstance().getNotifyInfos().get(i)
								.getContent().equals("余额不足，请及时充值")) {
							hasNotify = true;
						}
					}
					if (!hasNotify) {
						Notify.NotifyInfo notifyInfo = Notify.getInstance()
								.new NotifyInfo();
						notifyInfo.setContent("余额不足，请及时充值");
						notifyInfo.setCreateTime(Long.toString(DateUtil
								.getTimeMillis()));
						notifyInfo.setDuration(30);
						notifyInfo.setType("通知");
						Notify.getInstance().getNotifyInfos().add(notifyInfo);

						MainActivity.getInstance().refreshNotifyMsgBar();

					}
					return;
				}
				// Reached only when the balance is at least 5 over the deposit, because the
				// low-balance branch returns early. Matching entries are removed, but unlike the
				// add path the notice bar is not refreshed here.
				for (int i = 0; i < Notify.getInstance().getNotifyInfos()
						.size(); i++) {
					if (Notify.getInstance().getNotifyInfos().get(i)
							.getContent().equals("余额不足，请及时充值")) {
						Notify.getInstance().getNotifyInfos().remove(i);
					}
				}
				
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
			if (context != null)
				context.makeToast("获取用户信息失败");
		}
	}

	
	/**
	 * Copies the extra account fields into User and persists them only when at least one differs.
	 * The show-guide flag is set on every successful reply.
	 */
	public void onCommandSuccessGetUserExtraInfo(String cmdID, int resInt,
			Map<String, String> map) {
		MainActivity context = null;
		try {
			context = (MainActivity) mCtMap.get(cmdID);

			if (cmdID.equals("26") == true && resInt == 0) {
				String tmpBlack = map.get("black");
				String tmpTotalMiles = map.get("total_miles");
				String tmpCurMoney = map.get("current_money");
				String tmpLogin = map.get("logined");
				String tmpDeposit = map.get("deposit");
				String tmpGuide = map.get("guide");
				
				// The flag becomes true only for the exact string "true". Any other value,
				// including "True", sets it to false.
				if(map.get("showguide").equals("true"))
					User.getInstance().setmShowguide(true);
				else
					User.getInstance().setmShowguide(false);
					
				// A logined value of the literal string "null" is never compared, so it alone
				// cannot trigger an update, although it is still stored if another field differs.
				// Total miles always triggers an update while the local value is null.
				if ((User.getInstance().getBlack().equals(tmpBlack) == false)
						|| (User.getInstance().getTotalMiles() == null || User
								.getInstance().getTotalMiles()
								.equals(tmpTotalMiles) == false)
						|| (User.getInstance().getCurMoney()
								.equals(tmpCurMoney) == false)
						|| (tmpLogin.equals("null") == false && User
								.getInstance().getLogin().equals(tmpLogin) == false)
						|| (null != User.getInstance().getDeposit() && User.getInstance().getDeposit().equals(tmpDeposit) == false)
						|| (User.getInstance().getGuide().equals(tmpGuide) == false)) {
					User.getInstance().setBlack(tmpBlack);
					User.getInstance().setTotalMiles(tmpTotalMiles);
					User.getInstance().setCurMoney(tmpCurMoney);
					User.getInstance().setLogin(tmpLogin);
					User.getInstance().setDeposit(tmpDeposit);
					User.getInstance().setGuide(tmpGuide);
					User.getInstance().updataUser(context);
				} 
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
			if (context != null)
				context.makeToast("获取用户额外信息失败");
		}
	}

	/**
	 * On a resInt of 0 it hands the nonce, prepay id, sign, timestamp and trade number to the
	 * payment screen's singleton. Any other resInt shows a failure toast on the registered
	 * context.
	 */
	public void onCommandSuccessGetWxPay(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			if (cmdID.equals("38") == true && resInt == 0) {
				// The fields are stored on the payment activity first and then handler message 3
				// is posted. The activity's handler is expected to read them when that message
				// runs, so this order matters.
				LeftSettingAliPayActivity.getInstance().setWxPay(map.get("noncestr"),
						map.get("prepayId"), map.get("sign"), map.get("timestamp"), map.get("tradeno"));
				Message msg = new Message();
				msg.what = 3;
				LeftSettingAliPayActivity.getInstance().mHandler.sendMessage(msg);
			} else {
				context.makeToast("请求失败");
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	/**
	 * Shows the "code sent" toast and starts the resend countdown. The cast means the registered
	 * context must be a RegisterFirstActivity, otherwise the exception is only logged.
	 */
	public void onCommandSuccessGetCode(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			mCtMap.get(cmdID).makeToast("验证码短信已发送");
			BaseActivity context = mCtMap.get(cmdID);
			((RegisterFirstActivity) context).doCount();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Branches on resInt. For 2, the credentials from RegisterFirstActivity are saved, the user is
	 * logged in and the main screen opens, then profile and extra info are requested for
	 * MainActivity. For any other value, the credentials are stored in memory only and the second
	 * registration screen opens.
	 */
	public void onCommandSuccessVerifyCode(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			// addUser is called before setStatus and the level, point and score setters, so it
			// stores the user without those values. Later refreshes reach the database through
			// updataUser.
			if (resInt == 2) {
				User.getInstance().setIsNew("true");
				User.getInstance().setUserName(RegisterFirstActivity.mUsername);
				User.getInstance().setPassword(RegisterFirstActivity.mCode);
				User.getInstance().addUser(context);
				User.getInstance().setStatus(User.mLoginStatus.LOGIN_DIRECT);
				User.getInstance().setLevel(map.get("level"));
				User.getInstance().setPoint(map.get("point"));
				User.getInstance().setScore(map.get("score"));				
				context.doActivity(R.layout.main);
				context.makeToast("登录成功");
				doGetUserInfo(MainActivity.getInstance());
				doGetUserExtraInfo(MainActivity.getInstance());
				MainActivity.getInstance().stopTimerTask();			
			} else {
				context.makeToast("验证码校验成功");
				RegisterSecondActivity.inviterrequired = map
						.get("inviterrequired");
				User.getInstance().setUserName(RegisterFirstActivity.mUsername);
				User.getInstance().setPassword(RegisterFirstActivity.mCode);
				context.doActivity(R.layout.registersecond);				
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Completes registration from the fields RegisterSecondActivity kept in static state. The user
	 * is saved as new with a direct-login status, and the main screen is opened.
	 */
	public void onCommandSuccessSetNameID(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);			
			User.getInstance().setNickName(
					RegisterSecondActivity.mNickName);
			User.getInstance().setIsNew("true");
			User.getInstance().addUser(context);
			User.getInstance().setStatus(User.mLoginStatus.LOGIN_DIRECT);
			// The id status is derived locally: any non-empty mID counts as bound, because the
			// request above already sent it as id_number.
			if (RegisterSecondActivity.mID.equals("") == false) {
				User.getInstance().setIdStatus("true");
			} else {
				User.getInstance().setIdStatus("false");
			}
			context.makeToast("设置成功");
			MainActivity.getInstance().stopTimerTask();				
			context.doActivity(R.layout.main);				
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Applies the nickname locally only after the server accepted it, then persists it.
	 */
	public void onCommandSuccessSetNickName(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			context.makeToast("修改成功");
			User.getInstance().setNickName(ModifyNickNameActivity.mNickname);	
			User.getInstance().updataUser(context);	
			LogUtil.i(this, "database nickname = " + User.getInstance().getNickName());
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Marks the account as having an id bound, persists that, and pops the binding screen.
	 */
	public void onCommandSuccessSetID(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			context.makeToast("绑定成功");
			User.getInstance().setIdStatus("true");
			User.getInstance().updataUser(context);	
			context.onBackPressed();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Parses the server's numeric version code and passes it to UpdateManager, which compares it
	 * and offers the download URL.
	 */
	public void onCommandSuccessGetSoftwareVersion(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			String vName = map.get("version");
			String vCode = map.get("number");
			String vUrl = map.get("url");
			// Starts at -1 so that a failed parse is visible. The nested try returns early in that
			// case, so UpdateManager never receives -1.
			int code = -1;
			try {
				code = Integer.parseInt(vCode);
			} catch (Exception e) {
				FileWriterUtil.appendError(e);
				// The failure toast appears only on the software settings screen. A background
				// check started elsewhere fails silently apart from the error log.
				if (context.getClass().equals(LeftSettingSoftwareActivity.class))
					context.makeToast("获取失败");
				return;
			}
			// For example, "number" "23" with "version" "2.3" and a url creates a manager with
			// code 23 and then runs its check.
			UpdateManager manager = new UpdateManager(context, code, vName, vUrl);
			manager.checkUpdate();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Thanks the user and closes the feedback screen. The reply's fields are not read.
	 */
	public void onCommandSuccessFeedBack(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			context.makeToast("感谢您的反馈");
			context.onBackPressed();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Turns the "orders" array into CarRecord objects and merges them into Cars.carRecordList
	 * according to carRecordstatus. It then refreshes the RightSelfCarRecordActivity list, or only
	 * its footer when the total is "0".
	 */
	public void onCommandSuccessGetUserRecords(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			Object records = map.get("orders");
			if (records != null) {
				Cars.getInstance().setRecordNum(map.get("total_num"));
				// A fresh load (-1) clears the list before merging. This also happens when
				// total_num is "0", so the list becomes empty.
				if (carRecordstatus == -1) {
					Cars.getInstance().carRecordList.clear();
				}
				// total_num must be present, because a null value here throws and the screen is
				// not refreshed.
				if (!map.get("total_num").equals("0")) {

					// JsonTask places nested arrays in the same map as lists of maps, which is why
					// the String-typed value can be cast to an ArrayList.
					ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) records;
					ArrayList<Cars.CarRecord> NewRecordList = new ArrayList<Cars.CarRecord>();
					for (int i = 0; i < arry.size(); i++) {
						String id = arry.get(i).get("car_id");
						String order_id = arry.get(i).get("order_id");
						String number = arry.get(i).get("car_number");
						String cost = arry.get(i).get("cost");
						String recordType = arry.get(i).get("type");
						String orderTime = "", orderStartTime = "", orderEndTime = "", orderCost = "", orderPoint = "", driveTime = "", driveStartTime = "", driveEndTime = "", driveMiles = "", driveCost = "", drivePoint = "";
						String refund_status = "", is_allow_refund = "";
						// properData turns each missing field into "0". For example, a row without
						// drive_cost becomes a record whose drive cost is "0" rather than null.
						orderTime = properData(arry.get(i).get("order_time"));
						orderStartTime = properData(arry.get(i).get(
								"order_start_time"));
						orderEndTime = properData(arry.get(i)
								.get("order_end_time"));
						orderCost = properData(arry.get(i).get("order_cost"));
						orderPoint = properData(arry.get(i).get("order_point"));
						driveTime = properData(arry.get(i).get("drive_time"));
						driveStartTime = properData(arry.get(i).get(
								"drive_start_time"));
						driveEndTime = properData(arry.get(i).get(
								"drive_end_time"));
						driveMiles = properData(arry.get(i).get("total_miles"));
						driveCost = properData(arry.get(i).get("drive_cost"));
						drivePoint = properData(arry.get(i).get("drive_point"));
						refund_status = properData(arry.get(i).get("refund_status"));
						is_allow_refund = properData(arry.get(i).get("is_allow_refund"));
						NewRecordList.add(new Cars.CarRecord(id, order_id, number,
								cost, driveTime, orderTime, orderStartTime,
								orderEndTime, driveStartTime, driveEndTime,
								orderCost, driveCost, orderPoint, drivePoint,
								driveMiles, recordType, refund_status, is_allow_refund));
					}
					// 1 / -1 append at the end, 2 prepends the new page
					if (carRecordstatus == 1 || carRecordstatus == -1) {
						// For -1 the cleared list just receives the page. For 1 the page goes
						// after the existing rows. Any other status leaves the list unchanged even
						// though the screen is still refreshed.
						Cars.getInstance().carRecordList.addAll(NewRecordList);
					} else if (carRecordstatus == 2) {
						// For a prepend the old list is copied first, the field is then replaced
						// by a copy of the new page, and the copied rows are appended. The final
						// order is new page first, then the older rows.
						ArrayList<Cars.CarRecord> temp = (ArrayList<Cars.CarRecord>) Cars.getInstance().carRecordList
								.clone();
						Cars.getInstance().carRecordList = (ArrayList<Cars.CarRecord>) NewRecordList
								.clone();
						Cars.getInstance().carRecordList.addAll(temp);
					}
					LogUtil.i(this, "getRecordnum="
							+ Cars.getInstance().carRecordList.size());
					((RightSelfCarRecordActivity) context).refreshCarRecords();
				} else {
					((RightSelfCarRecordActivity) context).refreshFooter();
				}
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Builds PayInfo entries from "recharges" and merges them into User.userChargeList using
	 * payRecordstatus, then refreshes RightSelfPayRecordActivity.
	 */
	public void onCommandSuccessGetUserPay(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			Object charges = map.get("recharges");
			if (charges != null) {
				// Here the clear happens before the total is stored, the reverse of the car-record
				// order. The list is emptied for a fresh load even when no rows follow.
				if (payRecordstatus == -1) {
					User.getInstance().userChargeList.clear();
				}
				User.getInstance().setChargeNum(map.get("total_num"));
				// A non-zero total with an empty array still refreshes the list instead of the
				// footer, because only the literal "0" selects the footer path.
				if (!map.get("total_num").equals("0")) {
					ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) charges;
					ArrayList<User.PayInfo> NewRecordList = new ArrayList<User.PayInfo>();
					for (int i = 0; i < arry.size(); i++) {
						String id = arry.get(i).get("id");
						String time = arry.get(i).get("time");
						String fee = arry.get(i).get("fee");
						String tradeNo = arry.get(i).get("trade_no");
						NewRecordList.add(new User.PayInfo(id, time, fee, tradeNo));
					}
					// The same append and prepend scheme as the car records, applied to
					// userChargeList: 1 and -1 append, 2 puts the new page in front by cloning.
					if (payRecordstatus == 1 || payRecordstatus == -1) {
						User.getInstance().userChargeList
								.addAll(NewRecordList);
					} else if (payRecordstatus == 2) {
						ArrayList<User.PayInfo> temp = (ArrayList<User.PayInfo>) User.getInstance().userChargeList
								.clone();
						User.getInstance().userChargeList = (ArrayList<User.PayInfo>) NewRecordList
								.clone();
						User.getInstance().userChargeList.addAll(temp);
					}
					((RightSelfPayRecordActivity) context).refreshPayCharges();
				} else {
					((RightSelfPayRecordActivity) context).refreshFooter();
				}
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Replaces the message list with the page in "items" and refreshes LeftUserMessageActivity.
	 * Paging direction is ignored because the list is always cleared first.
	 */
	public void onCommandSuccessGetUserMessage(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			Object items = map.get("items");
			if (items != null) {
				// The clear happens whenever "items" is present. A total of "0" therefore leaves
				// the list empty and skips the screen refresh.
				User.getInstance().userMessageList.clear();
				User.getInstance().setMessageNum(map.get("total_num"));
				if (!map.get("total_num").equals("0")) {
					ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) items;
					ArrayList<User.MessageItems> NewMessageList = new ArrayList<User.MessageItems>();
					for (int i = 0; i < arry.size(); i++) {
						String id = arry.get(i).get("id");
						String type = arry.get(i).get("type");
						String content = arry.get(i).get("content");
						String status = arry.get(i).get("status");
						String title = arry.get(i).get("title");
						String datetime = arry.get(i).get("datetime");
						String userId = arry.get(i).get("userid");
						String url = arry.get(i).get("url");
						String more = arry.get(i).get("more");
						String imgUrl = arry.get(i).get("imgurl");
						NewMessageList.add(new User.MessageItems(id, type, content,status, title, datetime, userId, url, more, imgUrl));
					}
					User.getInstance().userMessageList.addAll(NewMessageList);
					((LeftUserMessageActivity) context).refreshMessage();
				}
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Replaces Notify's notice list with the server's notices and redraws the main screen's bar. A
	 * reply without "notify" leaves the current notices in place.
	 */
	public void onCommandSuccessGetNotify(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			Object notifys = map.get("notify");
			if (notifys != null) {
				ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) notifys;
				Notify notify = Notify.getInstance();
				// The clear also removes a low-balance notice added locally by
				// onCommandSuccessGetUserInfo, until the next user-info reply adds it again.
				notify.getNotifyInfos().clear();
				for (Map<String, String> item : arry) {
					Notify.NotifyInfo notifyInfo = Notify.getInstance().new NotifyInfo();
					notifyInfo.setContent(item.get("notify_content"));
					notifyInfo.setCreateTime(item.get("notify_create_time"));
					// notify_duration must parse as an int. One bad entry throws out of the loop,
					// leaving the list holding only the entries before it, and the bar is not
					// redrawn.
					notifyInfo.setDuration(Integer.parseInt(item.get("notify_duration")));
					notifyInfo.setType(item.get("notify_type"));
					notify.getNotifyInfos().add(notifyInfo);
				}
	
				MainActivity.getInstance().refreshNotifyMsgBar();
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * After the rating is accepted, Cars' focus is set to null before the screen closes.
	 */
	public void onCommandSuccessCarFeedBack(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			context.makeToast("感谢您的反馈");
			Cars.getInstance().setFocus(null);
			context.onBackPressed();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Rebuilds the feedback option list from the "options" array, adding each entry through
	 * Cars.addFeedBackOptions with the registered context.
	 */
	public void onCommandSuccessCarFeedBackOptions(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			Object options = map.get("options");
			// Cleared before the array is read, so a reply missing "options" empties the list and
			// then throws on arry.size().
			Cars.getInstance().feedBackOptionList.clear();
			ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) options;
			for(int i = 0; i < arry.size(); i++){
				String id = arry.get(i).get("id");
				String value = arry.get(i).get("value");
				Cars.getInstance().addFeedBackOptions(context, new Cars.FeedBackOptions(id, value));
			}
			// Only a CarExperienceActivity is refreshed. Other registered contexts still get the
			// updated list but are not redrawn.
			if(context instanceof CarExperienceActivity)
				((CarExperienceActivity)context).refreshFeedBackOptions();
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Shows the server's own message text as the toast, whatever it says about the redeemed code.
	 */
	public void onCommandSuccessSetTicket(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			String msg = map.get("message");
			context.makeToast(msg);
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Builds TicketInfo entries from "tickets" and merges them into User.userTicketList using
	 * ticketRecordstatus, with the same clear, append and prepend rules as the car records.
	 */
	public void onCommandSuccessGetTicket(String cmdID, int resInt,
			Map<String, String> map) {
		try {
			BaseActivity context = mCtMap.get(cmdID);
			Object tickets = map.get("tickets");
			if (tickets != null) {
				if (ticketRecordstatus == -1) {
					User.getInstance().userTicketList.clear();
				}
				User.getInstance().setTotalTicketNum(map.get("total_num"));
				if (!map.get("total_num").equals("0")) {
					ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) tickets;
					ArrayList<User.TicketInfo> NewRecordList = new ArrayList<User.TicketInfo>();
					for (int i = 0; i < arry.size(); i++) {

						String id = arry.get(i).get("id");
						String name = arry.get(i).get("name");
						String value = arry.get(i).get("value");
						String from = arry.get(i).get("validfrom");
						String to = arry.get(i).get("validto");
						String description = arry.get(i).get(
								"description");
						String type = arry.get(i).get("type");
						String imageurl = arry.get(i).get("imageurl");
						String valid = arry.get(i).get("valid");

						NewRecordList.add(new User.TicketInfo(id, name, value, from,
								to, description, type, imageurl, valid));
					}
					if (ticketRecordstatus == 1 || ticketRecordstatus == -1) {
						User.getInstance().userTicketList
								.addAll(NewRecordList);
					} else if (ticketRecordstatus == 2) {
						ArrayList<User.TicketInfo> temp = (ArrayList<User.TicketInfo>) User.getInstance().userTicketList
								.clone();
						User.getInstance().userTicketList = (ArrayList<User.TicketInfo>) NewRecordList
								.clone();
						User.getInstance().userTicketList.addAll(temp);
					}
					// When the registered context's local class name is "MainActivity" the list is
					// updated but nothing is redrawn. Any other context is cast to
					// LeftTicketActivity.
					if (!context.getLocalClassName().equals("MainActivity"))
						((LeftTicketActivity) context).refreshTickets();
				} else {
					if (!context.getLocalClassName().equals("MainActivity"))
						((LeftTicketActivity) context).refreshFooter();
				}
			}
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Rebuilds User's menu entries from "items", with every missing field stored as an empty
	 * string.
	 */
	public void onCommandSuccessGetMenus(String cmdID, int resInt,
			Map<String, String> map) {
		try {			
			Object items = map.get("items");
			String num = map.get("total_num");
			ArrayList<Map<String, String>> arry = (ArrayList<Map<String, String>>) items;
			// The old menus are cleared only when total_num is non-zero, so a reply reporting zero
			// items keeps the previous menus. A non-numeric total throws before any entry is
			// added.
			if(Integer.parseInt(num) != 0)
				User.getInstance().clearMenusMapList();
			for (int i = 0; i < arry.size(); i++) {
				String index = "";
				String name = "";
				String icon = "";
				String url = "";
				String datetime = "";
				// Each of the five fields is read separately and null becomes "". For example, an
				// item with no icon is added with icon "" and the other values kept.
				if(arry.get(i).get("index") == null){
					index = "";
				}else{
					index = arry.get(i).get("index");
				}
				if(arry.get(i).get("name") == null){
					name = "";
				}else{
					name = arry.get(i).get("name");
				}
				if(arry.get(i).get("icon") == null){
					icon = "";
				}else{
					icon = arry.get(i).get("icon");
				}
				if(arry.get(i).get("url") == null){
					url = "";
				}else{
					url = arry.get(i).get("url");
				}
				if(arry.get(i).get("datetime") == null){
					datetime = "";
				}else{
					datetime = arry.get(i).get("datetime");
				}
				User.getInstance().addMenusMap(index, name, icon, url, datetime);
			}
				
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Shows the server message, then tells the record detail screen that the refund went through.
	 * The cast requires that screen to be the registered context.
	 */
	public void onCommandSuccessRefundrent(String cmdID, int resInt,
			Map<String, String> map) {
		try{
			BaseActivity context = mCtMap.get(cmdID);
			String message = map.get("message");
			context.makeToast(message);
			((RightSelfCarRecordDetailActivity) context).refundSuccess();
		}catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Shows the server message, then calls showMessage on the payout screen registered for "45".
	 */
	public void onCommandSuccessRefundbalance(String cmdID, int resInt,
			Map<String, String> map) {
		try{	
			BaseActivity context = mCtMap.get(cmdID);
			String message = map.get("message");
			context.makeToast(message);	
			((RemainingrolloutActivity) context).showMessage();
		}catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}
	
	/**
	 * Replaces User's payout account list with the strings in "account" and redraws
	 * RemainingrolloutActivity.
	 */
	public void onCommandSuccessGetRechargeAccount(String cmdID, int resInt,
			Map<String, String> map) {
		try{	
			BaseActivity context = mCtMap.get(cmdID);
			Object account = map.get("account");
			ArrayList<String> arry = (ArrayList<String>) account;
			int num = arry.size();
			// An empty array keeps the previous accounts, though the screen is still refreshed.
			if(num != 0)
				User.getInstance().clearAccountList();
			for(int i = 0; i < num; i++){
				User.getInstance().addAccountList(arry.get(i));
			}
			((RemainingrolloutActivity) context).refresh();
		}catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandSuccess Exception cmdid " + cmdID + "  " + map);
			LogUtil.i(this, "onCommandSuccess Exception " + cmdID + "  " + e);
		}
	}

	/**
	 * Common entry for replies the server marked as failed. It applies the same staleness check as
	 * the success path, then reports the reason and hides the progress dialog.
	 */
	@Override
	public void onCommandFail(String reason, String cmdID, int resInt,
			Map<String, String> map) {
		LogUtil.i(this, "onCommandFail User id " + cmdID + "  " + map);
		try {
			// Stale replies return before the dialog is hidden, matching onCommandSuccess.
			if (ctrlUserInfo(cmdID, map) == false) {
				return;
			}
			BaseActivity context = mCtMap.get(cmdID);
			// The two feedback screens treat a failure like a success: they close and thank the
			// user, so the submit flow always ends. Every other screen shows the server's reason.
			if (!(context instanceof CarExperienceActivity)
					&& !(context instanceof RightSelfFeedBackActivity)) {
				context.makeToast(reason);
			} else {
				context.onBackPressed();
				context.makeToast("感谢您的反馈");
			}
			if (context != null)
				MainActivity.getInstance().refreshRegStatus();
			ProgressUtil.hideProgress();			
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			FileWriterUtil.appendLog("onCommandFail Exception cmdid " + cmdID + "  " + map);
		}
	}

	/**
	 * Handles transport failures, with no staleness check since no index came back. The progress
	 * dialog is hidden, then the registered context is told about the failure.
	 */
	@Override
	public void onHTTPConnectError(String cmdID, String content) {
		LogUtil.i(this, "onHTTPConnectError User id " + cmdID + "  " + content);
		BaseActivity context = mCtMap.get(cmdID);
		ProgressUtil.hideProgress();
		// The first registration screen re-enables its register button so the user can request a
		// code again after the network error.
		if (context instanceof RegisterFirstActivity) {
			ProgressUtil.hideProgress();
			((RegisterFirstActivity) context).enableRegister();
		}
		// The feedback screens close with a thank-you, as in onCommandFail. Any other screen shows
		// the network-error toast.
		if (!(context instanceof CarExperienceActivity) && !(context instanceof RightSelfFeedBackActivity))
			context.makeToast("网络不给力");
		else {
			context.onBackPressed();
			context.makeToast("感谢您的反馈");
		}
	}

	/**
	 * Returns "0" for a missing field and the value itself otherwise, so record fields are never
	 * null. An empty string is kept as it is.
	 */
	private String properData(String str) {
		if (str == null) {
			return "0";
		}
		return str;
	}

	// Drops responses whose index is older than the last one accepted for the same command
	public Boolean ctrlUserInfo(String cmdID, Map<String, String> map) {
		// The echoed "index" is the value the matching do* method sent from SendIndex.
		String sendIndex = map.get("index");

		int index = 0;
		// A missing or non-numeric index rejects the reply, so callers return without hiding the
		// progress dialog or running a handler.
		try {
			index = Integer.parseInt(sendIndex);
		} catch (Exception e) {
			FileWriterUtil.appendError(e);
			return false;
		}

		// For checked ids a reply is accepted when its index is at least the stored one, and the
		// stored value then moves up to it. For example, with a floor of 4, a reply with index 3
		// is dropped, while 4 or 6 is accepted and sets the floor to 4 or 6.
		if (cmdID.equals("0")) {
			if (index < ReceiveIndex.getUserInfo) {
				return false;
			} else {
				ReceiveIndex.getUserInfo = index;
			}
		} else if (cmdID.equals("1")) {
			if (index < ReceiveIndex.getCode) {
				return false;
			} else {
				ReceiveIndex.getCode = index;
			}
		} else if (cmdID.equals("2")) {
			if (index < ReceiveIndex.verifyCode) {
				return false;
			} else {
				ReceiveIndex.verifyCode = index;
			}
		} else if (cmdID.equals("3")) {
			LogUtil.i(this, "ctrlUserInfo  " + index + "  "
					+ ReceiveIndex.setNameID);
			if (index < ReceiveIndex.setNameID) {
				return false;
			} else {
				ReceiveIndex.setNameID = index;
			}
		} else if (cmdID.equals("6")) {
			if (index < ReceiveIndex.setNickName) {
				return false;
			} else {
				ReceiveIndex.setNickName = index;
			}
		} else if (cmdID.equals("7")) {
			if (index < ReceiveIndex.setID) {
				return false;
			} else {
				ReceiveIndex.setID = index;
			}
		} else if (cmdID.equals("11")) {
			if (index < ReceiveIndex.getVersion) {
				return false;
			} else {
				ReceiveIndex.getVersion = index;
			}
		} else if (cmdID.equals("31")) {
			if (index < ReceiveIndex.setTicket) {
				return false;
			} else {
				ReceiveIndex.setTicket = index;
			}
		} else if (cmdID.equals("32")) {
			if (index < ReceiveIndex.getTicket) {
				return false;
			} else {
				ReceiveIndex.getTicket = index;
			}
		} else if (cmdID.equals("46")) {
			if (index < ReceiveIndex.getRefundRent) {
				return false;
			} else {
				ReceiveIndex.getRefundRent = index;
			}
		} else if (cmdID.equals("45")) {
			if (index < ReceiveIndex.getRefundBalance) {
				return false;
			} else {
				ReceiveIndex.getRefundBalance = index;
			}
		} else if (cmdID.equals("47")) {
			if (index < ReceiveIndex.getRechargeAccount) {
				return false;
			} else {
				ReceiveIndex.getRechargeAccount = index;
			}
		} else if (cmdID.equals("21")) {
			// Feedback, order-list and notice replies never get rejected here: their index is
			// simply recorded, even if lower. Ids not listed at all, such as "26" or "38", pass
			// with no bookkeeping.
			ReceiveIndex.feedback = index;
		} else if (cmdID.equals("22")) {
			ReceiveIndex.getUserRecords = index;
		} else if (cmdID.equals("24")) {
			ReceiveIndex.getNotify = index;
		}
		return true;

	}

	/**
	 * Claims a command id for this handler only when mFunMap has a method name for it, so replies
	 * for unregistered ids are left to other Command implementations.
	 */
	@Override
	public Boolean commandCorrect(String cmdID) {
		if (null == mFunMap.get(cmdID))
			return false;
		else
			return true;
	}
}
