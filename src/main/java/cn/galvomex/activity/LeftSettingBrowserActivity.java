/*
 * Picks what a layout-only screen loads. The back button returns through back(), then the layout
 * id from the intent decides whether the WebView loads a URL. showUrl is the one path to the
 * WebView, taking either App's URL or the selected message's url. Any exception while wiring the
 * screen is printed, logged, toasted and appended to the error file rather than thrown.
 */
package cn.galvomex.activity;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.annotation.TAInjectView;

/**
 * Serves every screen that is only a layout: leftsettingbrowser by its name, and the layouts
 * doActivity hands over in the "layout" extra (leftshowdrivingguide, leftusermessagedetail,
 * leftsettingqrcode, leftsettingstrategy, leftsettingdrive). The browser and the driving guide
 * show App's URL, the message detail shows the url of the selected message; the others show
 * their layout only.
 */
public class LeftSettingBrowserActivity extends BaseActivity {

	@TAInjectView(id = R.id.btnBack)
	Button mBtnBackCode;

	@Override
	protected void onAfterSetContentView() {
		super.onAfterSetContentView();
		try {
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.btnBack:
						back();
						break;
					default:
						break;
					}
				}
			};
			mBtnBackCode.setOnClickListener(onClickListener);

			// Without the extra the id defaults to leftsettingbrowser, so a screen opened by its
			// own layout name loads App's URL.
			int layout = getIntent().getIntExtra("layout", R.layout.leftsettingbrowser);
			switch (layout) {
			case R.layout.leftsettingbrowser:
			case R.layout.leftshowdrivingguide:
				showUrl(App.getInstance().getURL());
				break;
			case R.layout.leftusermessagedetail:
				// Read from LeftUserMessageActivity's static field; when it is null no page is
				// loaded and only the layout shows.
				User.MessageItems message = LeftUserMessageActivity.mSelectedMessage;
				if (message != null) {
					showUrl(message.msgUrl);
				}
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.i(this, "onAfterSetContentView " + e);
			ToastUtil.showToast(this, "按钮点击失败");
			FileWriterUtil.appendError(e);
		}
	}

	private void showUrl(String url) {
		WebView webView = (WebView) findViewById(R.id.webView);
		// JavaScript is switched on before the load, so it holds for the first page already.
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open in this page rather than in another browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(url);
	}
}
