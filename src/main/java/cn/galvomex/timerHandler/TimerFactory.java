/*
 * Static helpers that build the three timer handlers and return them as TimerHandlerBase, so
 * callers can drive any of them through start() and stop() and the shared run loop. Building a
 * handler here does not start it; the caller must call start().
 */
package cn.galvomex.timerHandler;

import android.content.Context;

import cn.galvomex.constant.Constant;

/**
 * 定时器handler工厂
 */
public class TimerFactory {

    /**
     * 定时器类型
     */
    public enum TimerSpecies {
        NORMAL,
        GLINT,
    }

    /**
     * 获取TimerHandlerNormal
     *
     * @param handlerOrderCommand
     * @param handlerSpan
     * @param handlerFreq
     * @return
     */
    public static TimerHandlerBase getTimerHandlerNormal(Constant.OrderCommand handlerOrderCommand, int handlerSpan, int handlerFreq, Context handlerContext) {
        // Uses the constructor that stores the context, which the user-info, notify, extra-info
        // and menu commands cast to BaseActivity.
        return new TimerHandlerNormal(handlerOrderCommand, handlerSpan, handlerFreq,handlerContext);
    }

    /**
     * 获取TimerHandlerGlint
     *
     * @return
     */
    public static TimerHandlerBase getTimerHandlerGlint() {
        return new TimerHandlerGlint();
    }

    /**
     * 获取TimerHandlerCommandNormal
     *
     * @param handlerOrderCommand
     * @param handlerSpan
     * @param handlerFreq
     * @return
     */
    public static TimerHandlerBase getTimerHandlerCommandNormal(Constant.OrderCommand handlerOrderCommand, int handlerSpan, int[] handlerSecondPeroid, int handlerFreq, Context handlerContext) {
        return new TimerHandlerCommandNormal(handlerOrderCommand, handlerSpan, handlerSecondPeroid, handlerFreq,handlerContext);
    }
}
