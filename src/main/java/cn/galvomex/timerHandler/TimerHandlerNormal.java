/*
 * Sends one rent or user command on a fixed interval. Each tick of the base run loop calls
 * handle(), which dispatches on orderCommand and counts down freq, and onContinue() posts the next
 * tick after span milliseconds. Once freq is used up, or the command is unhandled, handle()
 * returns false and the loop stops silently.
 */
package cn.galvomex.timerHandler;

import android.content.Context;

import cn.galvomex.activity.BaseActivity;
import cn.galvomex.activity.MainActivity;
import cn.galvomex.app.command.RentCommand;
import cn.galvomex.app.command.UserCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.app.model.Cars;
import cn.galvomex.app.model.Notify;
import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;

/**
 * 封装定时器，按固定间隔执行命令
 */
public class TimerHandlerNormal extends TimerHandlerBase {

    /**
     * 定时器间隔—毫秒
     */
    public int span;

    /**
     * 执行次数
     */
    public int freq;

    /**
     * 待执行的命令类型
     */
    public Constant.OrderCommand orderCommand;

    /**
     * Cast to BaseActivity by the user-info, notify, extra-info and menu commands; the
     * three-argument constructor leaves it null.
     */
    public Context context;

    /**
     * Stays false after the first fence request for the life of the instance, including across
     * stop() and start().
     */
    private boolean gpsFencePending = true;

    /**
     * 构造函数
     *
     * @param handlerSpan         定时器间隔
     * @param handlerFreq         执行次数
     * @param handlerOrderCommand 定时器执行内容
     */
    public TimerHandlerNormal(Constant.OrderCommand handlerOrderCommand, int handlerSpan, int handlerFreq) {
        super();
        this.span = handlerSpan;
        // freq counts the sends left. For example, 3 gives three sends, and then the fourth tick
        // returns false and ends the loop.
        this.freq = handlerFreq;
        this.orderCommand = handlerOrderCommand;
    }

    /**
     * 构造函数
     *
     * @param handlerOrderCommand 定时器执行内容
     * @param handlerSpan         定时器间隔
     * @param handlerFreq         执行次数
     * @param handlerContext      执行命令所用的BaseActivity
     */
    public TimerHandlerNormal(Constant.OrderCommand handlerOrderCommand, int handlerSpan, int handlerFreq, Context handlerContext) {
        super();
        this.span = handlerSpan;
        this.freq = handlerFreq;
        this.orderCommand = handlerOrderCommand;
        this.context =handlerContext;
    }

    @Override
    public Boolean isFirst() {
        // True only while freq still equals Constant.HTTP_SEND_TIME_FREQ, that is, before the
        // first decrement if the timer was built with that value.
        return this.freq == Constant.HTTP_SEND_TIME_FREQ;
    }

    @Override
    public Boolean isLast() {
        return this.freq <= 0;
    }

    @Override
    public Boolean handle() {
        Boolean result = false;
        // A null command or no sends left returns false without side effects, which ends the run
        // loop.
        if (this.freq > 0 && this.orderCommand != null) {
            switch (this.orderCommand) {
                // Query commands run only while App reports normal status, but the tick still
                // counts against freq; confirmation commands are sent unconditionally.
                case DO_GET_MY_CAR:
                    if (App.getInstance().getNormalStatus()) {
                        RentCommand.getInstance().doGetMyCar();
                    }
                    break;
                case DO_ORDER_CAR:
                    RentCommand.getInstance().doOrderCarSure();
                    break;
                case DO_ORDER_CAR_CANCEL:
                    RentCommand.getInstance().doOrderCarCancelSure();
                    break;
                case DO_DRIVE_CAR:
                    RentCommand.getInstance().doDriveCarSure();
                    break;
                case DO_RETURN_CAR:
                    RentCommand.getInstance().doReturnCarSure();
                    break;
                case DO_GET_CAR_DRIVE_INFO:
                    if (App.getInstance().getNormalStatus()) {
                        RentCommand.getInstance().doGetMyCarDriveInfo();
                    }
                    break;
                case DO_GET_CAR_ORDER_INFO:
                    if (App.getInstance().getNormalStatus()) {
                        RentCommand.getInstance().doGetMyCarOrderInfo();
                    }
                    break;
                case DO_GET_USER_INFO:
                    if (App.getInstance().getNormalStatus()) {
                        UserCommand.getInstance().doGetUserInfo((BaseActivity) this.context);
                    }
                    break;
                case DO_GET_GPS_FENCE:
                    // gpsFencePending sends the fence request at most once per instance. Later runs still
                    // count down freq.
                    if (this.gpsFencePending && App.getInstance().getNormalStatus()) {
                        RentCommand.getInstance().doGetGpsFence();
                        this.gpsFencePending = false;
                    }
                    break;
                case DO_GET_NOTIFY:
                    if (App.getInstance().getNormalStatus()) {
                        UserCommand.getInstance().doGetNotify((BaseActivity) this.context);
                    }
                    break;
                // Runs only when Cars reports free, or driving with the user in the fence. It
                // rotates the notification queue: the head is shown and re-queued at the tail, and
                // its duration in seconds becomes span, so a 5-second notice holds the bar for
                // 5000 ms before the next tick.
                case DO_SHOW_NOTIFY:
                    if (App.getInstance().getNormalStatus() && (Cars.getInstance().isFree() || (Cars.getInstance().isDrive() && User.getInstance().getInFence()))) {
                        Notify.NotifyInfo notifyInfo = Notify.getInstance().getNotifyInfos().poll();
                        if (notifyInfo != null) {
                            Notify.getInstance().getNotifyInfos().offer(notifyInfo);
                            String msg = "[" + notifyInfo.getType() + "] " + notifyInfo.getContent();
                            MainActivity.getInstance().setNotifyMsgBar(msg);
                            this.span = notifyInfo.getDuration() * 1000;
                        }
                    }
                    break;
                case DO_GET_ALL_CAR:
                    if (App.getInstance().getNormalStatus()) {
                        App.getInstance().setisClearcarInfoList(true);
                        RentCommand.getInstance().isFindcar = false;
                        RentCommand.getInstance().mCarFrom = 1;
                        RentCommand.getInstance().setCarAskNum(100);
                        RentCommand.getInstance().doGetAllCar();
                    }
                    break;
                case DO_GET_USER_EXTRA:
                    if (App.getInstance().getNormalStatus()) {
                        UserCommand.getInstance().doGetUserExtraInfo((BaseActivity) this.context);
                    }
                    break;
                case DO_GET_GETMENUS:
                    if (App.getInstance().getNormalStatus()) {
                        UserCommand.getInstance().doGetMenus((BaseActivity) this.context);
                    }
                    break;
                case DO_LOCK_CAR:
                    RentCommand.getInstance().doLockCarSure();
                    break;
                case DO_UNLOCK_CAR:
                    RentCommand.getInstance().doUnlockCarSure();
                    break;
                default:
                    // Zeroing freq makes any later tick fail the freq check as well.
                    this.freq = 0;
                    return false;
            }

            // Constant.HTTP_SEND_TIME_MAX_FREQ marks an endless timer: freq stays at that value
            // and the command repeats until stop().
            if (this.freq != Constant.HTTP_SEND_TIME_MAX_FREQ) {
                this.freq--;
            }
            result = true;
        }

        return result;
    }

    @Override
    public void onContinue() {
        // span is read on every call, so a change made by DO_SHOW_NOTIFY in the handle() call that
        // just ran sets this delay.
        super.post(this.span);
    }
}
