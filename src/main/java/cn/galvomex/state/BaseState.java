/*
 * Contract for the rental screen states: handle enters a state, handleglint redoes its blinking,
 * and getName identifies it.
 */
package cn.galvomex.state;

public abstract class BaseState {
	/**
	 * 处理方法
	 */
	public abstract void handle(RentContext context);

	/**
	 * 闪灯方法
	 */
	public abstract void handleglint(RentContext context);
	/**
	 * 获取状态名称
	 */
	public abstract String getName();

}
