/*
 * Holds a push message's id, category, title and content, and shows it either as an in-app alert
 * or as a system notification. show picks the path: subclasses supply showAlert and wrapIntent,
 * while showNotification builds the notification here. The object is Serializable because
 * showNotification puts it into the intent that opens InitActivity, so subclass fields must be
 * serializable too for that extra to be written.
 */
package com.dalrirel.uapp.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.dalrirel.uapp.InitActivity;
import com.dalrirel.uapp.R;
import com.dalrirel.utils.Log;

import java.io.Serializable;

public abstract class BaseMessage implements Serializable {

    public static final String TAG = "BaseMessage";
    public static final String P_MESSAGE = "message_data";
    public static final String DEFAULT_TITLE = "U元宝通知";

    private int categoryId = -1;
    private String title;
    private String content;
    private int messageId = -1;

    public BaseMessage(int messageId,int categoryId, String title, String content) {
        this.messageId = messageId;
        this.categoryId = categoryId;
        // The title goes through setTitle, so null or empty becomes "U元宝", but content is assigned
        // directly, so a null content stays null, unlike with setContent.
        setTitle(title);
        this.content = content;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null || title.isEmpty() ? "U元宝" : title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content == null ? "" : content;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    protected void showNotification(Context context, int icon) {
        // The same icon resource is decoded into a bitmap for the large icon.
        Bitmap btm = BitmapFactory.decodeResource(context.getResources(), icon);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(icon)
                        .setContentTitle(getTitle())
                        .setContentText(content);
        Log.d(TAG, " title " + getTitle());
        mBuilder.setTicker(content);
        mBuilder.setLargeIcon(btm);
        // Auto-cancel removes the notification once the user taps it.
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        // Creates an explicit intent for an Activity in your app
        Intent intent = new Intent(context, InitActivity.class);
        intent.putExtra("p_message_id", getMessageId());
        intent.putExtra(BaseMessage.P_MESSAGE, this);
        // The return value is ignored, so a subclass must change the given intent in place for its
        // changes to take effect.
        wrapIntent(intent);
        // messageId is the request code and the notification id, so a second message with the same
        // id replaces the first notification, and FLAG_UPDATE_CURRENT swaps the old
        // PendingIntent's extras for the newest message.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, getMessageId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The message id allows updating the notification later on.
        mNotificationManager.notify(getMessageId(), mBuilder.build());
    }

    /**
     * true hands off to the subclass alert; false posts a notification with the launcher icon.
     */
    public void show(Context context, boolean showAlert) {
        if (showAlert) {
            showAlert(context);
        } else {
            showNotification(context, R.drawable.ic_launcher);
        }
    }

    protected abstract Intent wrapIntent(Intent intent);

    protected abstract void showAlert(Context mContext);
}
