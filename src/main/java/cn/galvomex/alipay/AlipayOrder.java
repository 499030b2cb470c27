/*
 * Joins the fixed fields of a top-up order around the amount and a generated trade number, each
 * value in double quotes.
 */
package cn.galvomex.alipay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Builds the order string of a balance top-up for PayTask.pay. The project holds no partner id
 * and no signing key, so the string is unsigned.
 */
public class AlipayOrder {

	/** The order for the given amount in yuan, with a fresh trade number. */
	public String getOrderInfo(float price) {
		String orderInfo = "out_trade_no=\"" + getOutTradeNo() + "\"";
		orderInfo += "&subject=\"账户充值\"";
		orderInfo += "&body=\"账户余额充值\"";
		// The float is printed the way Java writes it: 12.5 gives total_fee="12.5" and 50 gives
		// "50.0".
		orderInfo += "&total_fee=\"" + price + "\"";
		orderInfo += "&service=\"mobile.securitypay.pay\"";
		orderInfo += "&payment_type=\"1\"";
		orderInfo += "&_input_charset=\"utf-8\"";
		return orderInfo;
	}

	/** Time to the second followed by five random digits, e.g. 2015031612000412345. */
	private String getOutTradeNo() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		String key = format.format(new Date());
		// nextInt(100000) yields 0 to 99999, padded to five digits, so 42 becomes 00042 and the
		// trade number is always 19 characters long.
		return key + String.format(Locale.US, "%05d", new Random().nextInt(100000));
	}
}
