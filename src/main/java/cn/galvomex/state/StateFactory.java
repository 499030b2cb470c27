/*
 * Maps a ChangeStatus value to the singleton state for it, so repeated calls return the same
 * object and the states share no per-call data.
 */
package cn.galvomex.state;

import cn.galvomex.constant.Constant;

/**
 * 此类用于生成不同状态
 */

public class StateFactory {

	public static BaseState getState(Constant.ChangeStatus status) {

		BaseState state = null;
		switch (status) {
		case TO_FREE:
			// 可租赁
			state = FreeState.getState();
			break;
		case TO_FIND:
			// 已定位
			state = FindState.getState();
			break;
		case TO_ORDER:
			// 已预约
			state = OrderState.getState();
			break;
		case TO_DRIVE:
			// 已租赁
			state = DriveState.getState();
			break;
		// A status that is not listed above yields null.
		default:
			state = null;
			break;
		}
		return state;
	}
}
