/*
 * Contract for screens that set a title and expose a UActionBar.
 */
package com.dalrirel.myinterface;

import com.dalrirel.helper.UActionBar;

public interface ActionBarOperation {

    public void setTitle(String title);
    public UActionBar getUActionBar();
}
