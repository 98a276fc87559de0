/*
 * Holds the title bar views looked up from an activity's current content, so it must be
 * constructed after setContentView. setTitle throws if the layout has no tv_title view.
 */
package com.vellalix.common.base;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.vellalix.common.R;

/**
 * 公共标题栏（@layout/common_title_bar）
 */
public class BaseViewModel {
    public View layout_back;
    public TextView tv_title;

    public BaseViewModel(Activity activity) {
        layout_back = activity.findViewById(R.id.layout_back);
        tv_title = activity.findViewById(R.id.tv_title);
    }

    public void setTitle(String title) {
        tv_title.setText(title);
    }
}
