/*
 * A message that carries a TargetPage. As an alert it starts NotificationAlert with itself as the
 * "msg" extra, and its wrapIntent returns the intent unchanged.
 */
package com.dalrirel.uapp.model;

import android.content.Context;
import android.content.Intent;

import com.dalrirel.uapp.NotificationAlert;

public class RedirectMessage extends BaseMessage {

    private TargetPage targetPage;

    public RedirectMessage(int messageId,int categoryId, String title, String content,TargetPage targetPage) {
        super(messageId,categoryId, title, content);
        this.setTargetPage(targetPage);
    }

    @Override
    protected Intent wrapIntent(Intent intent) {
        return intent;
    }


    public TargetPage getTargetPage() {
        return targetPage;
    }

    public void setTargetPage(TargetPage targetPage) {
        this.targetPage = targetPage;
    }

    @Override
    public void showAlert(Context context) {
        Intent intent = new Intent(context, NotificationAlert.class);
        // NEW_TASK lets startActivity work from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The message is passed as a Serializable extra, so targetPage is serialized along with
        // it.
        intent.putExtra("msg", this);
        context.startActivity(intent);
    }
}
