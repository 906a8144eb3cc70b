/*
 * Dialog subclass whose constructor only passes the context to Dialog.
 */
package com.dalrirel.helper;

import android.app.Dialog;
import android.content.Context;

public class UappUpdataDialog extends Dialog {
    public UappUpdataDialog(Context context) {
        super(context);
    }
}
