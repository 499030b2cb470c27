/*
 * Picks the handler for a reply's command ID by asking UserCommand first, then RentCommand; the
 * first whose commandCorrect accepts the ID wins.
 */
package cn.galvomex.app.command;

import cn.galvomex.activity.BaseActivity;

/**
 * 按命令ID取得处理该命令的Command
 */
public class CommandFactory {

	/**
	 * 返回commandCorrect(id)为true的命令：用户相关的UserCommand或租赁相关的RentCommand，都不是时返回null
	 */
	public static Command getCommand(String id, BaseActivity activity) {
		Command command = UserCommand.getInstance();
		if (command.commandCorrect(id)) {
			return command;
		}
		// RentCommand.getInstance is reached only when UserCommand declines the ID.
		command = RentCommand.getInstance(activity);
		if (command.commandCorrect(id)) {
			return command;
		}
		return null;
	}
}
