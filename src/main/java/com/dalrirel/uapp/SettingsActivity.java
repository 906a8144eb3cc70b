/*
 * Settings screen that links its rows to other screens, keeps a push-notification switch in shared
 * preferences and runs logout. The switch value is read once in onCreate into the static
 * messageIsOn, which other code reads through getMessageOn, and each toggle writes it back to
 * preferences. Logout is a chain. Local shutdown and a close broadcast happen at once. An
 * asynchronous session end follows, and only its success leads to postDevice, whose callbacks open
 * the login screen and finish this activity.
 */
package com.dalrirel.uapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalrirel.helper.UActionBar;
import com.dalrirel.location.GPSHelper;
import com.dalrirel.network.UtilVolley;
import com.dalrirel.uapp.model.MessageModel;
import com.dalrirel.uapp.model.SessionsModel;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.AppInfo;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the exit text, the five setting rows and the action-bar back
 * holder; onClick dispatches on the view id.
 */
public class SettingsActivity extends Activity implements View.OnClickListener{
    private final String TAG = SettingsActivity.class.getSimpleName();
    private View agreementView;//用户协议
    private View ruleView;//父母教育规则
    private View updateView;//检查更新
    private View helpView;// 使用帮助
    private View aboutView;//关于U元宝
    private ActionBar actionBar;
    private View action_all_back;
    private ImageView action_back;
    private TextView actionbar_title;
    private TextView actionbar_left_title;
    private ImageView actionLeftImg;
    private TextView actionLeftText;
    private TextView exitText;
    private View exitTextLoading;
    /**
     * Guards the logout branch so that only the first tap on exit does anything. It is cleared as
     * soon as logout has been started, and set again when ending the session fails.
     */
    private boolean isOn =true;//判断是否是登录状态
    
    private CheckBox mCheckBox;
    public static String SETTING_MESSAGE = "setting_message"; 
    private static UActionBar mUActionBar;
    /**
     * Fills the custom action bar with a visible back holder labelled with the personal-centre
     * text and the settings title, then binds the switch and the rows.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        actionBar = getActionBar();
        actionBar.setCustomView(R.layout.custom_action_bar);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        action_back = (ImageView) findViewById(R.id.caction_back);
        action_back.setVisibility(View.VISIBLE);
        actionbar_left_title = (TextView) findViewById(R.id.caction_left_title);
        actionbar_left_title.setVisibility(View.VISIBLE);
        action_all_back = findViewById(R.id.caction_back_holder);
        action_all_back.setVisibility(View.VISIBLE);
        action_all_back.setOnClickListener(this);
        actionbar_title = (TextView) findViewById(R.id.caction_title);
        actionbar_title.setText("设置");
        
        findViewById(R.id.custiom_header_holder).setBackgroundResource(R.drawable.setting_actionbar);
        actionbar_left_title.setText("个人中心");

        exitText =(TextView)findViewById(R.id.exit_text);
        exitTextLoading = findViewById(R.id.exit_text_loading);
        
    	mCheckBox = (CheckBox)findViewById(R.id.message_img);
    	// The stored state is applied before the listener is attached, so this setChecked does not
    	// trigger a write; a missing key counts as on.
    	messageIsOn = getMessageState();
    	
    	mCheckBox.setChecked(messageIsOn);
    	mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) { 
                		// Turning the switch off shows the confirm dialog, but the off value is
                		// still saved below straight away. Cancelling or pressing back sets the
                		// box checked again, which calls this listener a second time with true and
                		// so stores on.
                		if(!isChecked){
                			final Dialog dialog = dialog();
                    		dialog.show();
                    		//解决点击返回键去掉Dialog
                    		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    				// Acts on the first back key event and ignores key repeats;
                    				// returning true keeps the dialog's own back handling from
                    				// running, so the box is restored before it closes.
                    				if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
                    					mCheckBox.setChecked(true);
                    					dialog.dismiss();
                    					return true;
                    				}
                    				return false;
                    			}
                    		});
                    		// Touching outside cannot close the dialog, so the only ways out are
                    		// its two buttons and the back key handled above.
                    		dialog.setCanceledOnTouchOutside(false);
                		}
                		
                        Log.d(TAG, " 保存设置信息："+isChecked);
                        SharedPreferences sharedPreferences = 
                        		getSharedPreferences(MESSAGE_STATE, MODE_MULTI_PROCESS); 
                        SharedPreferences.Editor editor = sharedPreferences.edit(); 
                        editor.putBoolean(MESSAGE_IS_ON, isChecked); 
                        // Mirrored into the static field so getMessageOn reflects the latest
                        // toggle without reading preferences.
                        messageIsOn = isChecked;
                        editor.putString(MESSAGE_TEST, "测试是否可以读取Setting"+isChecked); 
                        editor.commit();
                } 
      }); 


        helpView = findViewById(R.id.setting_help);
        aboutView = findViewById(R.id.about_u_id);
        updateView = findViewById(R.id.setting_update);
        ruleView = findViewById(R.id.setting_rule);
        agreementView = findViewById(R.id.setting_agreement);
        
        exitText.setOnClickListener(this);
        
        helpView.setOnClickListener(this);
        aboutView.setOnClickListener(this);
        
        updateView.setOnClickListener(this);
        ruleView.setOnClickListener(this);
        agreementView.setOnClickListener(this);

    }
    
    /**
     * Builds the confirm dialog without showing it. Confirm only dismisses, leaving the off value
     * the listener already stored, while cancel re-checks the box.
     */
    protected Dialog dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("关闭通知后，将无法收到U元获得通知和超值活动信息推送，确认关闭吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认", new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			//返回取消Dialog重新设置状态
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCheckBox.setChecked(true);
				dialog.dismiss();
			}
		});
		return builder.create();
    }
    
    public static final String MESSAGE_STATE = "receive_message";
    public static final String MESSAGE_IS_ON = "isChecked";
    public static final String MESSAGE_TEST = "test";
    /**
     * Defaults to true, so notifications count as on until the user turns them off once.
     */
    public boolean getMessageState(){
    	SharedPreferences sharedPreferences = getSharedPreferences(MESSAGE_STATE, MODE_PRIVATE); 
      return sharedPreferences.getBoolean(MESSAGE_IS_ON, true);//获取当前状态
    }

    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.exit_text:
            	if(isOn){
            		// Swaps the exit text for a loading view until the session request answers.
            		exitText.setVisibility(View.GONE);
                	exitTextLoading.setVisibility(View.VISIBLE);
                	Log.d(TAG, " Logout ");
                    // Local shutdown runs before the network call, so it happens even if ending
                    // the session fails; the broadcast sends the close action to any receiver
                    // registered for it.
                    BaseApplication.logOut();
                    BaseApplication.stopNotificationService();
                    BaseApplication.getDalrirel().stop();
                    Intent closeIntent = new Intent();
                    closeIntent.setAction("com.dalrirel.uapp.closeholderactivity");
                    sendBroadcast(closeIntent);
                    // 清除定位
            		GPSHelper.clearLocation(SettingsActivity.this);
            		
                    // Asynchronous. On success the device is posted, and that leads to the login
                    // screen. On error the exit text comes back so that logout can be tried again.
                    SessionsModel.destory(Dalrirel.getUserId(), new UtilVolley.JsonResponse() {
                        @Override
                        public void onSuccess(JSONObject response, JSONArray responseArray) {
                            Log.i(TAG, "onsuccess....id:"+Dalrirel.getUserId()+",response:"+response);
                            postDevice();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            exitTextLoading.setVisibility(View.GONE);
                            exitText.setVisibility(View.VISIBLE);
                            // Re-arms the exit tap so a retry runs the whole logout branch again.
                            isOn = true;
                            Util.alert(SettingsActivity.this, "提示", "网络异常", null);
                        }
                    });
                    
                    // Set right after queuing the request rather than in its callback, so repeated
                    // taps never send a second logout while one runs.
                    isOn=false;
            	}
                break;
            case R.id.setting_update:
                startActivity(new Intent(this,UpdateInfoActivity.class));
                break;
            case R.id.setting_agreement:
                startActivity(new Intent(this,AgreementActivity.class));
                break;
            case R.id.setting_rule:
                startActivity(new Intent(this,RuleActivity.class));
                break;
            case R.id.setting_help:
                startActivity(new Intent(this,UHelpActivity.class));
                break;
            case R.id.about_u_id:
                startActivity(new Intent(this,UAboutActivity.class));
                break;
            case R.id.caction_back_holder:
                finish();
                break;
        }
    }
    
    /**
     * Static, so it keeps the last value read or toggled by any instance and outlives the
     * activity; it is false until a settings screen has been created in this process.
     */
    private static boolean messageIsOn;
    /**
     * Returns the cached value, not the stored preference.
     */
    public static boolean getMessageOn(){
    	return messageIsOn;
    }
    
    /**
     * Runs only after the session is destroyed. It sends the MQTT topic, app id and version. On
     * success it stops Dalrirel, opens the login screen and closes this one; on error, the session
     * being ended, it opens the login screen too.
     */
    private void postDevice (){
        // The second stop on success is wrapped so any exception from it is only printed and the
        // login screen still opens.
        UtilVolley.JsonResponse postDeviceResponse = new UtilVolley.JsonResponse() {

            @Override
            public void onSuccess(JSONObject response, JSONArray responseArray) {
                Log.d(TAG, " postDevice success : " + response);
                //重启
                try{
                    // 将当前 app 的资源也需要释放掉
                    BaseApplication.getDalrirel().stop();
                }catch (Exception e){
                    e.printStackTrace();
                }
                Intent intent =new Intent(SettingsActivity.this,LoginHolderActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(VolleyError error) {
                Log.d(TAG, " postDevice error: " + error.getMessage());
                startActivity(new Intent(SettingsActivity.this, LoginHolderActivity.class));
                finish();
            }
        };
        MessageModel.postDevice(AppConfig.getMQTTTopic(this), AppConfig.getAppId(),  AppInfo.getVersionName(), postDeviceResponse);
    }
}
