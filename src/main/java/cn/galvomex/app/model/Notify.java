/*
 * Holds one shared queue of notification entries in a lazily created singleton. Callers add and
 * take NotifyInfo items directly on the returned LinkedList.
 */
package cn.galvomex.app.model;

import java.util.LinkedList;

/**
 * 通知栏消息，按队列轮流显示
 */
public class Notify {

	private static Notify mNotify = null;

	/**
	 * Insertion order is the order in which entries are taken for display.
	 */
	private LinkedList<NotifyInfo> mNotifyInfos = new LinkedList<NotifyInfo>();

	public static Notify getInstance() {
		if (mNotify == null) {
			mNotify = new Notify();
		}
		return mNotify;
	}

	/**
	 * NotifyInfo is an inner, non-static class, so creating one needs a Notify instance, e.g.
	 * Notify.getInstance().new NotifyInfo().
	 */
	public LinkedList<NotifyInfo> getNotifyInfos() {
		return mNotifyInfos;
	}

	/**
	 * 一条通知
	 */
	public class NotifyInfo {
		/** 通知内容 */
		private String content;
		/** 创建时间 */
		private String createTime;
		/** 显示时长（秒） */
		private int duration;
		/** 通知类型 */
		private String type;

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public int getDuration() {
			return duration;
		}

		public void setDuration(int duration) {
			this.duration = duration;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}
	}
}
