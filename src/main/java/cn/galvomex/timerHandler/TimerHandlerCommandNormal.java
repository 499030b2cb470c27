/*
 * Sends one rent or user command repeatedly, with waits taken from a list of delays instead of one
 * fixed span. Each tick of the base run loop calls handle(), which sends the command for
 * orderCommand, picks the next wait through resetPeriod() and counts down freq. onContinue() then
 * posts the next tick after nPeriod. When freq reaches zero, the next tick shows a failure toast
 * and ends the loop, unless stop() is called first.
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
import cn.galvomex.utils.ProgressUtil;

/**
 * 封装定时器，按间隔序列执行命令
 */
public class TimerHandlerCommandNormal extends TimerHandlerBase {

    /**
     * Delays in ms used after each run, indexed by run count. The three-argument constructor sets
     * it to span alone; handle() indexes it, so it must be non-null and non-empty.
     */
    private int[] nSecondPeroid;
    /**
     * 定时器间隔—毫秒
     */
    public int span;

    /**
     * 剩余执行次数
     */
    public int freq;

    /**
     * 待执行的命令类型
     */
    public Constant.OrderCommand orderCommand;

    /**
     * 已执行次数
     */
    private int nExcutCount;

    /**
     * 下次执行的间隔—毫秒
     */
    private int nPeriod;

    /**
     * Used as the BaseActivity for the user commands and the failure toast; the three-argument
     * constructor leaves it null.
     */
    public Context context;

    /**
     * Never reset, not even by stop() or start(), so a restarted instance sends no further fence
     * request.
     */
    private boolean gpsFencePending = true;

    /**
     * 构造函数
     *
     * @param handlerSpan         定时器间隔
     * @param handlerFreq         执行次数
     * @param handlerOrderCommand 定时器执行内容
     */
    public TimerHandlerCommandNormal(Constant.OrderCommand handlerOrderCommand, int handlerSpan, int handlerFreq) {
        super();
        this.span = 0;
        this.freq = 0;
        this.nExcutCount = 0;
        this.nPeriod = 0;
        this.span = handlerSpan;
        this.freq = handlerFreq;
        this.orderCommand = handlerOrderCommand;
        // Every wait is span.
        this.nSecondPeroid = new int[] { handlerSpan };
        // Replaced by resetPeriod() on the first run before any delay is read, so this value
        // matters only until then.
        this.nPeriod = this.span;
    }

    /**
     * 构造函数
     *
     * @param handlerSpan         定时器间隔
     * @param handlerFreq         执行次数
     * @param handlerOrderCommand 定时器执行内容
     * @param handlerSecondPeroid 每次执行后的间隔序列
     */
    public TimerHandlerCommandNormal(Constant.OrderCommand handlerOrderCommand, int handlerSpan, int[] handlerSecondPeroid, int handlerFreq, Context handlerContext) {
        super();
        this.span = 0;
        this.freq = 0;
        this.nExcutCount = 0;
        this.nPeriod = 0;
        this.span = handlerSpan;
        this.freq = handlerFreq;
        this.orderCommand = handlerOrderCommand;
        this.context = handlerContext;
        // The array is stored as given and read in resetPeriod(), so it must hold at least one
        // entry.
        this.nSecondPeroid = handlerSecondPeroid;
        this.nPeriod = this.span;
    }


    @Override
    public Boolean isFirst() {
        // True only before the first countdown, when the timer was built with freq equal to
        // Constant.HTTP_SEND_TIME_FREQ.
        return this.freq == Constant.HTTP_SEND_TIME_FREQ;
    }

    @Override
    public Boolean isLast() {
        return this.freq <= 0;
    }

    @Override
    public Boolean handle() {
        Boolean result = false;
        // A null command or an exhausted freq skips sending and returns false, which stops the run
        // loop.
        if (this.freq > 0 && this.orderCommand != null) {
            switch (this.orderCommand) {
                // Query-style requests run only when App reports normal status; the order, drive,
                // return, lock and unlock confirmations are sent regardless, and every handled
                // tick counts against freq.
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
                // Shows the head of the queue in the message bar and moves it to the tail, so
                // repeated ticks rotate through all notifications. It runs only when the car is
                // free, or driving with the user inside the fence.
                case DO_SHOW_NOTIFY:
                    if (App.getInstance().getNormalStatus() && (Cars.getInstance().isFree() || (Cars.getInstance().isDrive() && User.getInstance().getInFence()))) {
                        Notify.NotifyInfo notifyInfo = Notify.getInstance().getNotifyInfos().poll();
                        if (notifyInfo != null) {
                            Notify.getInstance().getNotifyInfos().offer(notifyInfo);
                            String msg = "[" + notifyInfo.getType() + "] " + notifyInfo.getContent();
                            MainActivity.getInstance().setNotifyMsgBar(msg);
                            // The duration is in seconds; 5 gives a span of 5000 ms.
                            this.span = notifyInfo.getDuration() * 1000;
                        }
                    }
                    break;
                case DO_GET_ALL_CAR:
                    if (App.getInstance().getNormalStatus()) {
                        App.getInstance().setclicked(true);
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
                    // An unhandled command zeroes freq and returns at once, so the loop ends
                    // without a delay update or the failure toast.
                    this.freq = 0;
                    return false;
            }
            // resetPeriod() reads nExcutCount before it is incremented, so run n waits
            // nSecondPeroid[n-1] afterwards. With {1000, 3000} and freq 4, runs happen at 0, 1000,
            // 4000 and 7000 ms, and the failure tick comes at 10000 ms.
            resetPeriod();
            this.nExcutCount++;
            // A freq equal to Constant.HTTP_SEND_TIME_MAX_FREQ is never decremented, so such a
            // timer repeats until stop().
            if (this.freq != Constant.HTTP_SEND_TIME_MAX_FREQ) {
                this.freq--;
            }
            result = true;
        } else {
            // Reached when freq is at or below zero after the last send, so the progress indicator
            // is hidden and a failure message shown; a null command with freq left skips both.
            if (this.freq <= 0) {
                ProgressUtil.hideProgress();
                ((BaseActivity) this.context).makeToast("操作失败，请稍候再试");
            }
        }

        return result;
    }

    @Override
    public void start() {
        // Restarting resets the delay sequence to its first entry; freq is not restored, so a
        // spent timer stays spent.
        this.nPeriod = this.span;
        this.nExcutCount = 0;
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        this.nExcutCount = 0;
    }

    @Override
    public void onContinue() {
        // Uses the delay chosen by resetPeriod() in the handle() call that just returned true.
        super.post(this.nPeriod);
    }

    //设置下次执行的间隔
    public void resetPeriod() {
        // Past the end of the list the last delay repeats, so {2000} alone gives a fixed 2000 ms
        // wait.
        if (this.nExcutCount < this.nSecondPeroid.length) {
            this.nPeriod = this.nSecondPeroid[this.nExcutCount];
        } else {
            this.nPeriod = this.nSecondPeroid[(this.nSecondPeroid.length - 1)];
        }
    }

    public int getnExcutCount() {
        return nExcutCount;
    }

    /**
     * Changes which delay the next resetPeriod() picks.
     */
    public void setnExcutCount(int nExcutCount) {
        this.nExcutCount = nExcutCount;
    }
}
