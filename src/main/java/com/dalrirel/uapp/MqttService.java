/*
 * Runs an Eclipse Paho MQTT client inside a started service and turns pushed payloads into
 * on-device messages. onCreate builds the client from AppConfig's host and topic, creates a
 * main-thread Handler, and starts a scheduler that calls connect every 10 seconds while the client
 * is disconnected. connect runs client.connect on a new thread and reports the outcome through the
 * Handler, using codes 2 (connected, so subscribe) and 3 (failed). Paho's messageArrived posts
 * code 1 with the payload when the user's receive setting allows it. onDestroy stops the
 * scheduler, disconnects the client and calls BaseApplication.startNotificationService.
 */
package com.dalrirel.uapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalrirel.factory.MessageFactory;
import com.dalrirel.uapp.model.BaseMessage;
import com.dalrirel.uapp.model.TaskMessage;
import com.dalrirel.uapp_contexhub_lib.AppConfig;
import com.dalrirel.uapp_contexhub_lib.Dalrirel;
import com.dalrirel.utils.Log;
import com.dalrirel.utils.Util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT通知服务.负责MQTT客户端的启动和与服务端的交互
 */
public class MqttService extends Service {

    public static final String P_TOPIC = "topic";
    public static final String P_HOST = "host";
    public static final String P_USERID = "userId";
    private static final String TAG = "MqttService";
    public static String mUserId = "";
    /**
     * mqtt服务端主题
     */
    private String mTopic = "";
    /**
     * mqtt服务器地址
     */
    private String mHost = "";
    private MqttClient client;
    private MqttConnectOptions options;
    private Handler handler;
    /**
     * Holds the thread of the latest connect call; each call replaces it with a new thread.
     */
    private static Thread mConnectThread = null;

    //用于处理保持客户端与服务端连接
    private ScheduledExecutorService scheduler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "打开通知服务");
        mTopic = AppConfig.getMQTTTopic(this);
        mHost = AppConfig.getMQTTHost();
        Log.d(TAG, " mTopic:" + mTopic + " mHost " + mHost);
        init(AppConfig.getMQTTHost());
        // The Handler is created in onCreate, so it binds to the main thread's looper.
        // handleMessage runs there even though Paho callbacks and connect threads post from other
        // threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    System.out.println("mqtt message -------" + msg.obj.toString() + "-----------------");
                    // MessageFactory parses the payload text. A null result means there is nothing
                    // to display, and it is only logged.
                    BaseMessage baseMessage = MessageFactory.createMessage(msg.obj.toString());
                    if (baseMessage != null) {
                        try {
                            if (baseMessage instanceof TaskMessage) {
                                ((TaskMessage) baseMessage).showOnce(MqttService.this, Util.isTopActivity(MqttService.this, BaseApplication.getContext().getPackageName()));
                            } else {
                                baseMessage.show(MqttService.this, Util.isTopActivity(MqttService.this, BaseApplication.getContext().getPackageName()));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        Log.w(TAG, " baseMessage is null");
                    }
                } else if (msg.what == 2) {
                    Log.d(TAG, "mqtt connect success");
                    try {
                        // With a clean session the broker keeps no subscriptions between
                        // connections, so the topic is subscribed again with QoS 1 after every
                        // successful connect.
                        client.subscribe(mTopic, 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 3) {
                    Log.d("TAG", "连接失败，系统正在重连");
                }
            }
        };

        startReconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, " onStartCommand MqttService of UApp loadLoginStatus ");
        Util.keepService(this, intent, R.drawable.ic_launcher);
        // START_REDELIVER_INTENT asks the system to recreate the service after it is killed and to
        // pass the last delivered intent to onStartCommand again.
        return START_REDELIVER_INTENT;
    }

    /**
     * 后台定时检查mqtt连接，断线重连
     */
    private void startReconnect() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // With an initial delay of 0 and a period of 10 * 1000 ms, the first check runs at once
        // and then one runs every 10 seconds on the scheduler's single thread.
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                Log.d(TAG, "scheduler  run..");
                if (!client.isConnected()) {
                    Log.d(TAG, " 尝试重新链接");
                    // connect does not wait for the attempt, so a check 10 seconds later can start
                    // another attempt if this one has not finished.
                    connect();
                }
            }
        }, 0, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * 初始化MQTT客户端
     */
    private void init(String host) {
        try {
            Log.d(TAG, " init " + host);
            //host为主机名，第二个参数为连接mqtt的客户端ID，一般以客户端唯一标识符表示，MemoryPersistence设置clientid的保存形式，以内存保存
            //客户端ID使用设备ID
            client = new MqttClient(host, "clientId/" + Dalrirel.getDeviceId(this), new MemoryPersistence());
            //MQTT的连接设置
            options = new MqttConnectOptions();
            //设置是否清空session,这里如果设置为false表示服务器会保留客户端的连接记录，这里设置为true表示每次连接到服务器都以新的身份连接
            options.setCleanSession(true);
            //设置连接超时时间 单位为秒
            options.setConnectionTimeout(20);
            //设置心跳时间 单位为秒
            options.setKeepAliveInterval(20);
            //设置回调
            client.setCallback(new MqttCallback() {

                public void connectionLost(Throwable cause) {
                    //连接丢失后，在这里面进行重连
                    Log.d(TAG, "connectionLost----------");
                    // This reconnects straight away on loss instead of waiting for the next
                    // scheduled check.
                    connect();
                }


                public void deliveryComplete(IMqttDeliveryToken token) {
                    //publish后会执行到这里
                    System.out.println("deliveryComplete---------" + token.isComplete());
                }


                public void messageArrived(String topicName, MqttMessage message) throws Exception {

                    // MODE_MULTI_PROCESS makes this lookup reload the file when it has changed, so
                    // a setting written by another process is seen.
                    SharedPreferences sp = getSharedPreferences("receive_message",
                            Context.MODE_MULTI_PROCESS);
                    // Receiving defaults to on when isChecked has never been stored.
                    boolean needShowMessage = sp.getBoolean("isChecked", true);
                    Log.d(TAG, " need receiveMessage：" + needShowMessage + "  test:" + sp.getString("test", "不能"));
                    if (!needShowMessage) {
                        Log.d(TAG, "不需要接收通知.");
                    } else {
                        //subscribe后得到的消息会执行到这里面
                        System.out.println("messageArrived----------" + message);
                        Message msg = new Message();
                        msg.what = 1;
                        // Only the payload text is passed on; the topic name is dropped.
                        msg.obj = message.toString();
                        handler.sendMessage(msg);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void connect() {
        Log.d(TAG, " connect ...");
        Log.d(TAG, " mConnectThread init & start");
        mConnectThread = new Thread(new Runnable() {

            public void run() {
                try {
                    Log.d(TAG, " mConnectThread start success ");
                    // The synchronous client blocks this thread for up to the 20-second connection
                    // timeout set in init.
                    client.connect(options);
                    Message msg = new Message();
                    msg.what = 2;
                    handler.sendMessage(msg);
                    Log.d(TAG, " connect success");
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }
        });
        Log.d(TAG, " start mConnectThread");
        mConnectThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, " onDestory");
        try {
            Log.d(TAG, " 断开通知 ");
            // The null checks cover an init that threw before client was assigned.
            if (scheduler != null) {
                scheduler.shutdown();
            }
            if (client != null) {
                client.disconnect();
            }
            // This call runs only if disconnect did not throw; an exception skips it into a catch.
            BaseApplication.startNotificationService();
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


}
