/*
 * Title-less dialog with a message and two buttons. Each button forwards its click to a
 * PermissionListener along with the dialog itself, so the listener decides whether to dismiss it.
 */
package com.vellalix.commonbusiness.common.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.vellalix.commonbusiness.R;

/**
 * 权限提示：取消 / 去设置
 */
public class PermissionDialog extends Dialog implements View.OnClickListener {
    private TextView messageText;
    private PermissionListener listener;

    public PermissionDialog(Context context) {
        super(context);
        // This has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.business_dialog_permission);
        messageText = findViewById(R.id.business_permission_message);
        findViewById(R.id.business_permission_left).setOnClickListener(this);
        findViewById(R.id.business_permission_right).setOnClickListener(this);
    }

    /**
     * Takes a string resource id, not text.
     */
    public void setMessage(int resId) {
        messageText.setText(resId);
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // The left button calls onLeftBtn and any other click goes to onRightBtn; setListener must
        // be called before a button can be clicked.
        if (v.getId() == R.id.business_permission_left) {
            listener.onLeftBtn(this);
        } else {
            listener.onRightBtn(this);
        }
    }

    public interface PermissionListener {
        void onLeftBtn(PermissionDialog dialog);

        void onRightBtn(PermissionDialog dialog);
    }
}
