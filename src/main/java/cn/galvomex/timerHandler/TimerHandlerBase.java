/*
 * A Handler that repeats one task. start() posts a TimerRunnableBase at once, and each run calls
 * handle(); while that returns true, the subclass's onContinue() re-posts the same runnable with
 * its own delay through post(int). stop() removes the pending runnable and drops it, so the next
 * start() builds a new one.
 */
package cn.galvomex.timerHandler;

import android.os.Handler;

/**
 * 定时处理基础类
 */
public abstract class TimerHandlerBase extends Handler {

    /**
     * 定时处理器
     */
    private TimerRunnableBase runnable;

    /**
     * 是否运行中
     */
    private Boolean isRunning;

    /**
     * 构造函数
     */
    public TimerHandlerBase() {
        this.isRunning = false;
    }

    /**
     * 启动
     */
    public void start() {
        if (this.runnable == null) {
            this.runnable = new TimerRunnableBase(this);
        }
        // isRunning is not cleared when handle() ends the loop, so restarting a finished timer
        // needs stop() first.
        if (!this.isRunning) {
            this.isRunning = true;
            super.post(this.runnable);
        }
    }

    /**
     * 停止
     */
    public void stop() {
        this.isRunning = false;
        if (this.runnable != null) {
            super.removeCallbacks(this.runnable);
            this.runnable = null;
        }
    }

    /**
     * 是否在执行中
     *
     * @return
     */
    public Boolean getIsRunning() {
        return this.isRunning;
    }

    /**
     * 当前执行的TimerHandler是否是第一个
     *
     * @return
     */
    public abstract Boolean isFirst();

    /**
     * 当前执行的TimerHandler是否是最后一个
     *
     * @return
     */
    public abstract Boolean isLast();

    /**
     * Runable执行的内容
     *
     * @return
     */
    public abstract Boolean handle();

    /**
     * 执行定时器方法，继续下一个循环处理
     */
    public abstract void onContinue();

    /**
     * 执行定时
     *
     * @param span
     */
    public void post(int span) {
        super.postDelayed(this.runnable, span);
    }
}
