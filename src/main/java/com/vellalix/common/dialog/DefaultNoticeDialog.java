/*
 * A notice dialog built on BaseDialog. initViews finds the title, content and two button views,
 * then gives both buttons default texts and no listener. Each button dismisses the dialog first
 * and then calls its listener, so the dialog is already closed when the listener runs.
 */
package com.vellalix.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vellalix.common.R;
import com.vellalix.common.widgets.BaseDialog;

/**
 * 提示框：标题、内容、取消/确定按钮（按钮先关闭对话框，再执行各自的监听）
 */
public class DefaultNoticeDialog extends BaseDialog {
    private TextView titleTV;
    public TextView contentTV;
    private TextView cancelTV;
    private TextView sureTV;

    public DefaultNoticeDialog(Context context) {
        super(context);
    }

    @Override
    protected int setContentView() {
        return R.layout.common_dialog_notice;
    }

    @Override
    protected void initViews(Window window) {
        titleTV = window.findViewById(R.id.common_dialog_title);
        contentTV = window.findViewById(R.id.common_dialog_content);
        cancelTV = window.findViewById(R.id.common_dialog_cancel);
        sureTV = window.findViewById(R.id.common_dialog_sure);
        // These defaults make both buttons close the dialog even when the caller never sets a
        // listener.
        setCancelClick("取消", null);
        setSureClick("确定", null);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Setting a title also makes the title view visible.
        titleTV.setText(title);
        titleTV.setVisibility(View.VISIBLE);
    }

    public void setContent(CharSequence content) {
        contentTV.setText(content);
    }

    public void setCancelClick(String text, View.OnClickListener listener) {
        setButton(cancelTV, text, listener);
    }

    public void setSureClick(String text, View.OnClickListener listener) {
        setButton(sureTV, text, listener);
    }

    /**
     * Leaves only the sure button; its listener still runs after dismiss.
     */
    public void hideCancelBtn() {
        cancelTV.setVisibility(View.GONE);
    }

    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        // Replaces any earlier listener on this button, so the last setCancelClick or setSureClick
        // call wins.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }
}
