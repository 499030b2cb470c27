package cn.galvomex.constant;

/**
 * 常量定义
 */
public class Constant {

	/** 服务器地址（http），本机上的替代服务器 */
	public static String SERVERURL = "localhost:18080/";
	/** 服务器地址（https），本机上的替代服务器 */
	public static String SERVERURLs = "localhost:18443/";
	/** 协议头，每次请求时由JsonTask改写 */
	public static String SCHEMA = "http://";

	/** 网络请求超时时间（毫秒），也是等待框最长的显示时间 */
	public static final int SERVER_TIMEOUT = 10000;

	/**
	 * 同一命令两次发送的最短间隔（毫秒），下标为命令ID。 JsonTask记录的发送时间只精确到秒，大于0的值会丢掉同一秒内的再次发送，
	 * 而各命令都有紧接着再发的情况（如周边车辆分页、还车被拒后再次确认），所以全部为0，不限制。
	 */
	public static final int[] HTTP_SEND_TIME = new int[64];

	/** 定时器执行次数：不限次数 */
	public static final int HTTP_SEND_TIME_MAX_FREQ = Integer.MAX_VALUE;
	/** 确认操作后命令定时器的初始间隔（毫秒） */
	public static final int HTTP_SEND_TIME_SPAN = 5000;
	/** 确认操作后命令定时器每次执行后的间隔（毫秒），用完后重复最后一个 */
	public static final int[] HTTP_SEND_PEROID_ARRAY = { 5000, 10000, 10000 };
	/** 确认操作后命令最多发送的次数 */
	public static final int HTTP_SEND_TIME_FREQ = 3;

	/** 积分页面地址 */
	public static String pointURL = "http://" + SERVERURL + "points.html";

	/** 加入QQ群用的群key */
	public static final String JOINQQGroup = "galvomexgroup";

	/**
	 * 定时器和确认框执行的命令
	 */
	public enum OrderCommand {
		DO_FIND_CAR,
		DO_GET_MY_CAR,
		DO_GET_ALL_CAR,
		DO_ORDER_CAR,
		DO_ORDER_CAR_CANCEL,
		DO_DRIVE_CAR,
		DO_RETURN_CAR,
		DO_LOCK_CAR,
		DO_UNLOCK_CAR,
		DO_GET_CAR_DRIVE_INFO,
		DO_GET_CAR_ORDER_INFO,
		DO_GET_GPS_FENCE,
		DO_GET_USER_INFO,
		DO_GET_USER_EXTRA,
		DO_GET_NOTIFY,
		DO_SHOW_NOTIFY,
		DO_GET_GETMENUS,
	}

	/**
	 * 租赁状态的切换，顺序与主界面底部ViewFlipper的子视图一致
	 */
	public enum ChangeStatus {
		/**
		 * The ordinal is the flipper's child index: TO_FREE is 0 and TO_DRIVE is 3.
		 */
		TO_FREE,
		TO_FIND,
		TO_ORDER,
		TO_DRIVE,
	}
}
