/*
 * Inflates its layout into itself and keeps the button; setMenuItem then labels that button with
 * the menu's name and sets its click handler, so each call replaces the previous label and
 * handler.
 */
package cn.galvomex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.galvomex.activity.R;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.User;

import com.ta.TAActivity;

/**
 * A side-drawer button for a menu sent by the server (layout leftsettingbtnview, button
 * btnleftsetting): it shows the menu's name and opens the menu's url in the browser screen.
 */
public class LeftButtonView extends LinearLayout {
	private Button mButton;

	public LeftButtonView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.leftsettingbtnview, this, true);
		mButton = (Button) findViewById(R.id.btnleftsetting);
	}

	public void setMenuItem(final User.Menus menu, final TAActivity activity) {
		mButton.setText(menu.mname);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The browser screen reads its address from App.
				App.getInstance().setURL(menu.murl);
				// setURL runs before the screen opens, so the browser screen already finds this
				// menu's url in place.
				activity.doActivity(R.layout.leftsettingbrowser);
			}
		});
	}
}
