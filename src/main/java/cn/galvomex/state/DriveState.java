/*
 * Singleton state for driving. Entering it sets car blinking by fence status, starts the
 * drive-info handler, stops the order-info handler and switches the screen to the drive view.
 */
package cn.galvomex.state;

import cn.galvomex.app.model.User;
import cn.galvomex.constant.Constant;

public class DriveState extends BaseState {
    // 私有化构造方法，不能通过外部直接初始化

    private static DriveState mState = null;
    /**
     * The TO_DRIVE string, which RentContext compares with a requested status to spot a repeat
     * request.
     */
    public String name = Constant.ChangeStatus.TO_DRIVE.toString();

    private DriveState(){

    }

    public static DriveState getState(){
        if(mState == null){
            mState = new DriveState();
        }
        return mState;
    }

    @Override
    public void handle(RentContext context) {
        // 更改状态并刷新UI
        if(!User.getInstance().getInFence() ){
            // Blinking runs only while the user is outside the fence and is stopped inside it.
            context.getCommand().getGlintCarHandler().start();
        }
        else {
            context.getCommand().getGlintCarHandler().stop();
        }
        context.getCommand().getGetCarDriveInfoHandler().start();
        context.getCommand().getGetCarOrderInfoHandler().stop();

        context.getActivity().refreshCarDriveTab(true);

        // The registration status is refreshed only when changeBottomStatus returns true.
        if (context.getActivity().changeBottomStatus(
                Constant.ChangeStatus.TO_DRIVE)) {
            context.getActivity().refreshRegStatus();
        }
        context.getActivity().doRefreshCars(Constant.ChangeStatus.TO_DRIVE);
    }

    @Override
    public void handleglint(RentContext context) {
        // Applies the same fence rule, so a repeated TO_DRIVE request updates the blinking without
        // redoing the screen switch.
        if(!User.getInstance().getInFence() ){
            context.getCommand().getGlintCarHandler().start();
        }
        else {
            context.getCommand().getGlintCarHandler().stop();
        }
    }

    @Override
    public String getName() {
        return name;
    }
}
