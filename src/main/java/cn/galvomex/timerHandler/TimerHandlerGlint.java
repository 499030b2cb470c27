/*
 * Makes MainActivity alternate addMyCar() and removeMyCar() on each tick, starting with add, and
 * re-posts itself every 1000 ms. handle() always returns true and isLast() is always false, so
 * only stop() ends it.
 */
package cn.galvomex.timerHandler;

import cn.galvomex.activity.MainActivity;

/**
 * 封装定时器，每秒切换我的车的显示状态
 */
public class TimerHandlerGlint extends TimerHandlerBase {

    /**
     * 闪烁状态
     */
    private Boolean mGlintFlag = true;

    /**
     * 首次执行
     */
    private Boolean isFirst = true;

    /**
     * 构造函数
     */
    public TimerHandlerGlint() {
    }

    @Override
    public Boolean isFirst() {
        return this.isFirst;
    }

    @Override
    public Boolean isLast() {
        return false;
    }

    @Override
    public Boolean handle() {
        if (this.mGlintFlag) {
            MainActivity.getInstance().addMyCar();
        } else {
            MainActivity.getInstance().removeMyCar();
        }
        this.mGlintFlag = !this.mGlintFlag;
        return true;
    }

    @Override
    public void onContinue() {
        this.isFirst = false;
        super.post(1000);
    }
}
