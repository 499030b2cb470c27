/*
 * Singleton state for TO_ORDER. It is the only state that starts the order-info handler; it stops
 * blinking and the drive-info handler, hides the drive tab and updates the bottom bar and the
 * cars. It does not touch ONTAP_OR_NOT, and its blink handling does nothing.
 */
package cn.galvomex.state;

import cn.galvomex.constant.Constant;

public class OrderState extends BaseState {
    // 私有化构造方法，不能通过外部直接初始化

    private static OrderState mState = null;
    public String name = Constant.ChangeStatus.TO_ORDER.toString();

    private OrderState(){

    }

    public static OrderState getState(){
        if(mState == null){
            mState = new OrderState();
        }
        return mState;
    }

    @Override
    public void handle(RentContext context) {
        // 更改状态并刷新UI
        context.getCommand().getGlintCarHandler().stop();
        context.getCommand().getGetCarDriveInfoHandler().stop();
        context.getCommand().getGetCarOrderInfoHandler().start();

        context.getActivity().refreshCarDriveTab(false);

        if (context.getActivity().changeBottomStatus(
                Constant.ChangeStatus.TO_ORDER)) {
            context.getActivity().refreshRegStatus();
        }
        context.getActivity().doRefreshCars(Constant.ChangeStatus.TO_ORDER);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void handleglint(RentContext context) {

    }
}
