/*
 * A RedirectMessage with no target page, whose category is set to 0 after construction whatever
 * categoryId is passed.
 */
package com.dalrirel.uapp.model;

import android.content.Intent;

public class SimpleMessage extends RedirectMessage {

    public SimpleMessage(int messageId,int categoryId, String title, String content) {
        super(messageId,categoryId, title, content,null);
        setCategoryId(0);
    }

    @Override
    protected Intent wrapIntent(Intent intent) {
        return intent;
    }
}
