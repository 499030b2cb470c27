package cn.galvomex.app.command;

import java.util.Map;

/**
 * 命令处理接口，网络应答由BaseActivity按命令ID交给对应的实现
 */
public interface Command {

	/**
	 * Http连接错误
	 */
	void onHTTPConnectError(String cmdID, String content);

	/**
	 * 命令执行成功
	 */
	void onCommandSuccess(String cmdID, int resInt, Map<String, String> map);

	/**
	 * 命令执行失败
	 */
	void onCommandFail(String reason, String cmdID, int resInt, Map<String, String> map);

	/**
	 * 命令ID是否由本类处理
	 */
	Boolean commandCorrect(String cmdID);
}
