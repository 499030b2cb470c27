/*
 * Singleton state for TO_FIND. Entering it stops all three car handlers, hides the drive tab,
 * updates the bottom bar and the cars for TO_FIND, and then clears the ONTAP_OR_NOT flag. Its
 * handleglint does nothing, so a repeated TO_FIND request only clears that flag in RentContext.
 */
package cn.galvomex.state;

import cn.galvomex.app.model.App;
import cn.galvomex.constant.Constant;

public class FindState extends BaseState{

    private static FindState mState = null;
    public String name = Constant.ChangeStatus.TO_FIND.toString();

    private FindState(){

    }

    public static FindState getState(){
        if(mState == null){
            mState = new FindState();
        }
        return mState;
    }


    @Override
    public void handle(RentContext context) {
        // 更改状态并更新UI
        context.getCommand().getGlintCarHandler().stop();
        context.getCommand().getGetCarDriveInfoHandler().stop();
        context.getCommand().getGetCarOrderInfoHandler().stop();

        context.getActivity().refreshCarDriveTab(false);

        // The registration status is refreshed only when the bottom bar reports a change.
        if (context.getActivity().changeBottomStatus(
                Constant.ChangeStatus.TO_FIND)) {
            context.getActivity().refreshRegStatus();
        }

        context.getActivity().doRefreshCars(Constant.ChangeStatus.TO_FIND);
        //很重要！每次点击后需要将ONTAP_OR_NOT的值初始化！
        App.getInstance().setONTAP_OR_NOT(false);
    }

    @Override
    public void handleglint(RentContext context) {

    }

    @Override
    public String getName() {
        return name;
    }
}
