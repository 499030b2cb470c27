/*
 * Singleton state for TO_FREE, which is also the state a new RentContext starts in. Entering it
 * stops all three car handlers, hides the drive tab, refreshes the bottom bar and the cars for
 * TO_FREE, and clears ONTAP_OR_NOT. Its blink handling does nothing.
 */
package cn.galvomex.state;

import cn.galvomex.app.model.App;
import cn.galvomex.constant.Constant;

public class FreeState extends BaseState{
    // 私有化构造方法，不能通过外部直接初始化

    private static FreeState mState = null;
    public String name = Constant.ChangeStatus.TO_FREE.toString();

    private FreeState(){

    }

    public static FreeState getState(){
        if(mState == null){
            mState = new FreeState();
        }
        return mState;
    }
    @Override
    public void handle(RentContext context) {
        // 更改状态并刷新UI
        context.getCommand().getGlintCarHandler().stop();
        context.getCommand().getGetCarDriveInfoHandler().stop();
        context.getCommand().getGetCarOrderInfoHandler().stop();

        context.getActivity().refreshCarDriveTab(false);

        // The registration status is refreshed only when changeBottomStatus returns true.
        if (context.getActivity().changeBottomStatus(
                Constant.ChangeStatus.TO_FREE)) {
            context.getActivity().refreshRegStatus();
        }
        context.getActivity().doRefreshCars(Constant.ChangeStatus.TO_FREE);
        //很重要！每次点击后需要将ONTAP_OR_NOT的值初始化！
        App.getInstance().setONTAP_OR_NOT(false);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void handleglint(RentContext context) {

    }
}
