/*
 * Adds store item views such as tag, labels and button containers to the home item holder, and
 * every field is public and set directly by callers.
 */
package com.dalrirel.adapter.item.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StoreItemView extends HomeItemView{
    public TextView tag;
    public View lace;
    public TextView name;
    public TextView label;
    public LinearLayout tradeBtn;
    public LinearLayout buttonHolder;
    public LinearLayout signInBtn;
}
