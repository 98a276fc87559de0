/*
 * Holds the views of the change-password screen, found by the same ids from either an activity or
 * a root view. bindListeners hands their clicks and text changes to ModifyPasswordActivity. The
 * fields are public so callers can use the views directly.
 */
package com.mirito.shopmall.user.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.ui.ModifyPasswordActivity;

public class ModifyPasswordView {
    public TextView titleText;
    public TextView accountText;
    public EditText oldPasswordEdit;
    public ImageView oldPasswordToggle;
    public EditText newPasswordEdit;
    public ImageView newPasswordToggle;
    public EditText confirmPasswordEdit;
    public ImageView confirmPasswordToggle;
    public TextView exitButton;

    /**
     * The context must be an Activity whose content already holds these ids, because it is cast
     * and searched here. Any id not found leaves its field null.
     */
    public ModifyPasswordView(Context context) {
        Activity activity = (Activity) context;
        titleText = activity.findViewById(R.id.tv_title);
        accountText = activity.findViewById(R.id.tv_accountNumber);
        oldPasswordEdit = activity.findViewById(R.id.et_old_password);
        oldPasswordToggle = activity.findViewById(R.id.img_old_password);
        newPasswordEdit = activity.findViewById(R.id.et_new_password);
        newPasswordToggle = activity.findViewById(R.id.img_new_password);
        confirmPasswordEdit = activity.findViewById(R.id.et_new_passworde2);
        confirmPasswordToggle = activity.findViewById(R.id.img_new_password2);
        exitButton = activity.findViewById(R.id.btn_exit_login);
    }

    /**
     * Searches the given view's hierarchy instead of an activity's content, with the same ids. Any
     * id not found leaves its field null.
     */
    public ModifyPasswordView(View rootView) {
        titleText = rootView.findViewById(R.id.tv_title);
        accountText = rootView.findViewById(R.id.tv_accountNumber);
        oldPasswordEdit = rootView.findViewById(R.id.et_old_password);
        oldPasswordToggle = rootView.findViewById(R.id.img_old_password);
        newPasswordEdit = rootView.findViewById(R.id.et_new_password);
        newPasswordToggle = rootView.findViewById(R.id.img_new_password);
        confirmPasswordEdit = rootView.findViewById(R.id.et_new_passworde2);
        confirmPasswordToggle = rootView.findViewById(R.id.img_new_password2);
        exitButton = rootView.findViewById(R.id.btn_exit_login);
    }

    /**
     * The activity takes the clicks and watches the text. One watcher sees edits to both the new
     * and confirm fields, while the old password field gets none.
     */
    public void bindListeners(ModifyPasswordActivity activity) {
        // All three visibility toggles and the exit button share the activity's one click handler.
        oldPasswordToggle.setOnClickListener(activity);
        newPasswordToggle.setOnClickListener(activity);
        confirmPasswordToggle.setOnClickListener(activity);
        exitButton.setOnClickListener(activity);
        newPasswordEdit.addTextChangedListener(activity);
        confirmPasswordEdit.addTextChangedListener(activity);
    }
}
