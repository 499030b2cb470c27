/*
 * Holds the current rental state together with the activity and command that the states act on,
 * and changeState is the way to move between states. A status equal to the current state's name
 * only clears the tap flag and reruns that state's blink handling. Any other status swaps in the
 * factory's state and runs its full handle. A new context starts in TO_FREE without running its
 * handle.
 */
package cn.galvomex.state;

import cn.galvomex.activity.MainActivity;
import cn.galvomex.app.command.RentCommand;
import cn.galvomex.app.model.App;
import cn.galvomex.constant.Constant;

public class RentContext {
    private static RentContext rentContext = null;

    private BaseState state = null;
    private RentCommand command = null;
    private MainActivity activity = null;

    private RentContext(){
        // 初始化状态
        state = StateFactory.getState(Constant.ChangeStatus.TO_FREE);
    }

    /**
     * Activity and command are taken from their singletons only on the first call; if
     * MainActivity.getInstance() is null then, the activity stays null until setInstance replaces
     * the context.
     */
    public static RentContext getInstance(){
        if(rentContext == null){
            rentContext = new RentContext();
            rentContext.activity = MainActivity.getInstance();
            rentContext.command = RentCommand.getInstance();
        }
        return rentContext;
    }

    /**
     * Always replaces the shared context, so the state goes back to TO_FREE without running any
     * handler.
     */
    public static void setInstance(MainActivity activity, RentCommand command){
        rentContext = new RentContext();
        rentContext.activity = activity;
        rentContext.command = command;
    }

    private void setState(BaseState state){
        this.state = state;
    }

    private void request(){
        this.state.handle(this);
    }
    public void requestGlint(){this.state.handleglint(this);}

    public void changeState(Constant.ChangeStatus status){
        //判断当前状态与转换的状态是否相同。
        //!!并且如果点击状态变字的状态前后状态相同，即转换的状态和点击的状态相同，需要将ONTAP_OR_NOT初始化！重要。
       if(this.getStateName().equals(status.toString()) ){
           App.getInstance().setONTAP_OR_NOT(false);
           this.requestGlint();
       }
       else {
           // For example, from TO_FREE a TO_ORDER request swaps in OrderState, whose handle starts
           // the order-info handler.
           this.setState(StateFactory.getState(status));
           this.request();
       }
    }

    public String getStateName(){
        // Compared with status.toString() in changeState to detect a repeated request.
        return this.state.getName();
    }

    public RentCommand getCommand(){
        return command;
    }

    public MainActivity getActivity(){
        return activity;
    }
}
