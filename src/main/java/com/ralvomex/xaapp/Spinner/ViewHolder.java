/*
 * Holds the TextView of one spinner item row so the item's text can be set through this reference.
 */
package com.ralvomex.xaapp.Spinner;

import android.widget.TextView;

public class ViewHolder {
    public TextView textView;
    // 也可以添加其他的组件，来丰富Spinner的item项的界面。
}
