package com.dalrirel.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dalrirel.ui.LoadRedButton;

import java.util.List;

/**
 * ValidEmpty for a LoadRedButton: enabled only while every field of the list has text.
 */
public class VaildEmptyExtra {

    public static void setEmptyWatcher(final List<EditText> fields, final LoadRedButton button) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                button.setEnabled(ValidEmpty.allFilled(fields));
            }
        };
        for (EditText field : fields) {
            field.addTextChangedListener(watcher);
        }
        button.setEnabled(ValidEmpty.allFilled(fields));
    }
}
