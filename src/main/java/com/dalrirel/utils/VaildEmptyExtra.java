/*
 * Same empty-field watch as ValidEmpty.setEmptyWatcher but for a LoadRedButton. Both go through
 * the package's shared watch method.
 */
package com.dalrirel.utils;

import android.widget.EditText;

import com.dalrirel.ui.LoadRedButton;

import java.util.List;

/**
 * ValidEmpty for a LoadRedButton: enabled only while every field of the list has text.
 */
public class VaildEmptyExtra {

    public static void setEmptyWatcher(List<EditText> fields, LoadRedButton button) {
        ValidEmpty.watch(fields, button);
    }
}
