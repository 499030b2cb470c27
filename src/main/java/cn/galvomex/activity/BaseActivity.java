/*
 * Base activity for the app's screens that tracks foreground and background state, reports network
 * changes, routes command results onto the main thread and restarts the app after an uncaught
 * crash. A static counter shared by every subclass rises in onStart and falls in onStop, so the
 * foreground hook fires when the first activity starts and the background hook fires when the last
 * one stops. The three command callbacks pack their arguments into a Bundle, tag it with what 1, 2
 * or 3, and post it to mhandler. mhandler's handleMessage then looks up the Command for the cmdID
 * and calls the matching method. Network changes update App's status flag, show a toast when the
 * main work is not in the background, and send an app broadcast through sendMyBroadCast.
 */
package cn.galvomex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.galvomex.app.command.Command;
import cn.galvomex.app.command.CommandFactory;
import cn.galvomex.app.model.App;
import cn.galvomex.utils.FileWriterUtil;
import cn.galvomex.utils.LogUtil;
import cn.galvomex.utils.ToastUtil;

import com.ta.TAActivity;
import com.ta.util.netstate.TANetWorkUtil;

import java.util.Map;

@SuppressLint("HandlerLeak") public class BaseActivity extends TAActivity implements Thread.UncaughtExceptionHandler{
	
	/**
	 * Number of activities that are started and not yet stopped, across all subclasses; it is
	 * static so every screen shares one count, and it relies on each onStart being paired with an
	 * onStop.
	 */
	private static long startedActivityCount = 0;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		startedActivityCount++;
		
		// The count goes from 0 to 1 only when the app moves from no visible activity to one.
		// Switching screens does not fire the hook, because the new screen starts before the old
		// one stops (1→2→1).
		if (1 == startedActivityCount)
			applicationDidEnterForeground();
	}

	@Override protected void onStop() {
		super.onStop();
		startedActivityCount--;
		// Reaching zero means the last started activity has stopped.
		if (0 == startedActivityCount)
			applicationDidEnterBackground();
	}

	protected void applicationDidEnterForeground() {
		LogUtil.i(this, "onCommandSuccess Exception "+"applicationDidEnterForeground");
		
	}

	protected void applicationDidEnterBackground() {
		LogUtil.i(this, "onCommandSuccess Exception "+"applicationDidEnterBackground");
		
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		Dialog dialog = null;
		switch (id) {
		// A dialog requested with the waiting string id as its dialog id gets a cancelable
		// progress dialog showing that string; other ids go to the parent.
		case R.string.waiting:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.waiting));
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each created activity installs itself as the process-wide handler, replacing whichever
		// activity installed itself before.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void onConnect(TANetWorkUtil.netType type) {
		super.onConnect(type);
		App.getInstance().setNetWorkStatus(true);
		// The toast is shown only while the main work is not flagged as backgrounded; the
		// broadcast with tag 9 is sent either way.
		if(!App.getInstance().getMainWorkBackGround()){
			ToastUtil.showToast(this, "网络连接开启");
		}
		sendMyBroadCast(this, 9, null);
	}
	@Override
	public void onDisConnect() {
		super.onDisConnect();
		App.getInstance().setNetWorkStatus(false);
		if(!App.getInstance().getMainWorkBackGround()){
			ToastUtil.showToast(this, "网络连接关闭");
		}
		// A disconnect is broadcast with tag 5 and a message text for listeners to show.
		sendMyBroadCast(this, 5, "网络不给力");
	}
	
	
	public void makeToast(String content){
		ToastUtil.showToast(this, content);
	}
	
	
	/**
	 * Calls the parent's onDestroy directly, outside the normal lifecycle callback.
	 */
	public void doDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Callable from any thread: the error is packed with result code 0 and a null map, and is
	 * handled on mhandler's thread as what 1.
	 */
	public void onHTTPConnectErrorCallBack(String cmdID, String errorReason){
        
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("resInt", 0);				//结果编号
        data.putString("cmdID", cmdID);
        data.putString("reason", errorReason);
        
        SerializableMap myMap=new SerializableMap(); //本限定类中map会作为参数传入
        myMap.setMap(null);
        data.putSerializable("map", myMap); 		//map内部变成了bundle
        
        msg.setData(data);
        
        msg.what = 1;
        
        mhandler.sendMessage(msg); 
    }
	
	/**
	 * Success results travel as what 2 with an empty reason; the map is wrapped in SerializableMap
	 * so that it can go into the Bundle as a Serializable.
	 */
	public void onCommandSuccessCallBack(String cmdID,int resInt,Map<String, String> returnValue){
        
        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("resInt", resInt);			//结果编号
        data.putString("cmdID", cmdID);
        data.putString("reason", "");
        
        SerializableMap myMap=new SerializableMap(); //本限定类中map会作为参数传入
        myMap.setMap(returnValue); 
        data.putSerializable("map", myMap); 		//map内部变成了bundle
        
        msg.setData(data);
        
        msg.what = 2;
        
        mhandler.sendMessage(msg);
    }
    
    /**
     * Failure results travel as what 3, carrying the reason and the returned map.
     */
    public void onCommandFailCallBack(String errorReason, String cmdID,int resInt,Map<String, String> returnValue){

        Message msg = new Message();
        Bundle data = new Bundle();
        data.putInt("resInt", resInt);			//结果编号
        data.putString("cmdID", cmdID);
        data.putString("reason", errorReason);
        
        SerializableMap myMap=new SerializableMap(); //本限定类中map会作为参数传入
        myMap.setMap(returnValue);
        data.putSerializable("map", myMap); 		//map内部变成了bundle
        
        msg.setData(data);
        
        msg.what = 3;
        
        mhandler.sendMessage(msg); 
    }

    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    
    /**
     * Writes each stack frame to the log file and to standard output; the exception's message and
     * causes are not written here, only by printStackTrace in the caller.
     */
    private void printExByLine(Throwable e) {  
        StackTraceElement[] stackTraces = e.getStackTrace(); //得到异常栈信息  
        //获得异常的详细内容，写入日志  
        for (StackTraceElement st : stackTraces) {  
        	FileWriterUtil.appendLog(st.toString());
            System.out.println(st.toString());  
        }  
    } 


	/**
	 * Built during activity construction, so it is bound to that thread's Looper, the main thread
	 * for activities. Command callbacks therefore run there even when they are posted from another
	 * thread.
	 */
	private Handler mhandler = new Handler(){               //回调主函数，包括成功和失败。
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();
            
            int resInt = data.getInt("resInt");
            String cmdID = data.getString("cmdID");
            String reason = data.getString("reason");
            
            SerializableMap myMap=(SerializableMap)data.getSerializable("map"); //得到的data中map数据提取，变回原来的Map数据
            // For what 1 the wrapped map is null, so map is null here and is not passed on.
            Map<String, String> map = myMap.getMap(); 
            
            // A Command is obtained for each message from the factory, by cmdID with this activity
            // as context; the switch then picks the callback by what.
            Command command = CommandFactory.getCommand(cmdID, BaseActivity.this); 
            
            switch (msg.what) {
            case 1:
                command.onHTTPConnectError(cmdID, reason);
                break;
                
            case 2:
                command.onCommandSuccess(cmdID, resInt, map);
                break;
                    
            case 3:
                command.onCommandFail(reason,cmdID, resInt, map);
                break;
                
            default:
                break;
            }
            
        }
        
    };
    
    /**
     * Broadcasts action cn.galvomex.broadcast with the tag and msg extras and also sets the same
     * intent as the activity's result; context must be an Activity or the cast throws.
     */
    public void sendMyBroadCast(Context context,int tag,String msg){
		Intent intent = new Intent();
		intent.setAction("cn.galvomex.broadcast");
		// 可以同时传递多个数据
		intent.putExtra("tag", tag);
		intent.putExtra("msg", msg);
		context.sendBroadcast(intent);
		((Activity)context).setResult(Activity.RESULT_OK, intent);
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		printExByLine(ex);
		ex.printStackTrace();
		// After logging the crash, a new thread relaunches the app's launch activity with
		// CLEAR_TOP and then ends the process with System.exit(0).
		new Thread(){
	     public void run() {
	         Looper.prepare();
	         Intent i =getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
	     	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	     	BaseActivity.this.startActivity(i);
	     	System.exit(0);
	         Looper.loop();
	     }
		}.start();
	}
}
