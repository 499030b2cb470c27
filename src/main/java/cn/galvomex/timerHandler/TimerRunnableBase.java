/*
 * Runnable posted by TimerHandlerBase. Each run calls handle(), and only when that returns true
 * does onContinue() schedule the next run, so a false result ends the loop.
 */
package cn.galvomex.timerHandler;

/**
 * 定时执行的Runnable，每次执行后交由handler决定是否继续
 */
class TimerRunnableBase implements Runnable {
    /**
     * Handler
     */
    private TimerHandlerBase handler;

    /**
     * 构造函数
     *
     * @param timerHandler
     */
    public TimerRunnableBase(TimerHandlerBase timerHandler) {
        this.handler = timerHandler;
    }

    @Override
    public void run() {
        if (this.handler != null && this.handler.handle()) {
            this.handler.onContinue();
        }
    }
}
