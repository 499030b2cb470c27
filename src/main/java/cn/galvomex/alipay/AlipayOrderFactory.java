/*
 * Returns a new AlipayOrder on every call; nothing is cached or shared.
 */
package cn.galvomex.alipay;

/**
 * Hands out the order builder for an Alipay top-up.
 */
public class AlipayOrderFactory {

	public static AlipayOrder getAliPay() {
		return new AlipayOrder();
	}
}
