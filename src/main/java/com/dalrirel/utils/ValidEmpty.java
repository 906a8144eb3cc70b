/*
 * Keeps a button enabled only while every EditText in a list holds text. One TextWatcher is shared
 * by all fields and rechecks the whole list after each edit. The button state is also set once at
 * the start, so it is right before any typing.
 */
package com.dalrirel.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.dalrirel.ui.LoadingButton;

import java.util.List;

/**
 * Keeps a LoadingButton enabled only while every field of the list has text.
 */
public class ValidEmpty {

    /**
     * The watchers read the list itself, so fields added to it later and a second call with the
     * same list take part too.
     */
    public static void setEmptyWatcher(List<EditText> fields, LoadingButton button) {
        watch(fields, button);
    }

    /**
     * Takes a plain View so both button types can share this one path.
     */
    static void watch(final List<EditText> fields, final View button) {
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks every field, not just the edited one, because clearing any field must
                // disable the button.
                button.setEnabled(allFilled(fields));
            }
        };
        for (EditText field : fields) {
            field.addTextChangedListener(watcher);
        }
        button.setEnabled(allFilled(fields));
    }

    static boolean allFilled(List<EditText> fields) {
        for (EditText field : fields) {
            // A field holding only spaces counts as filled, and an empty list gives true.
            if (field.getText().length() == 0) return false;
        }
        return true;
    }
}
