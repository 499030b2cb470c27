/*
 * On each broadcast it receives, creates a WeChat API handle from the receiving context and
 * registers the configured app id with WeChat.
 */
package android.content;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
  *  将该app注册到微信
  */
 public class AppRegister extends BroadcastReceiver {

	 @Override
	 public void onReceive(Context context, Intent intent) {
		 // 将该app注册到微信
		 IWXAPI api = WXAPIFactory.createWXAPI(context,null);
		 api.registerApp("YOUR_WECHAT_APP_ID");
	 }
 }
