/*
 * The constructor does all the setup in a fixed order: no title, the subclass layout, initViews,
 * then the window width.
 */
package com.vellalix.common.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * 对话框基类：构造时即设好内容并调用initViews，子类的控件在new之后即可用（子类字段勿写初始值）
 */
public abstract class BaseDialog extends Dialog {
    protected Context context;
    protected int SCREEN_WIDTH;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        SCREEN_WIDTH = context.getResources().getDisplayMetrics().widthPixels;
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(setContentView());
        Window window = getWindow();
        initViews(window);
        // The width comes from setDialogWidth after initViews runs; the default is four fifths of
        // the screen, e.g. 1080 px → 864.
        window.setLayout(setDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    protected abstract int setContentView();

    protected abstract void initViews(Window window);

    protected int setDialogWidth() {
        return SCREEN_WIDTH * 4 / 5;
    }

    public void setCanCanceled(boolean cancelable) {
        setCancelable(cancelable);
    }

    public void dissMiss() {
        dismiss();
    }
}
