package com.mirito.shopmall.user.login.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.ui.ModifyPasswordActivity;

/**
 * Change-password views. Both constructors look up the same ids, one from an Activity and one
 * under a given root view.
 */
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

    public ModifyPasswordView(Context context) {
        // context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        titleText = (TextView) activity.findViewById(R.id.tv_title);
        accountText = (TextView) activity.findViewById(R.id.tv_accountNumber);
        oldPasswordEdit = (EditText) activity.findViewById(R.id.et_old_password);
        oldPasswordToggle = (ImageView) activity.findViewById(R.id.img_old_password);
        newPasswordEdit = (EditText) activity.findViewById(R.id.et_new_password);
        newPasswordToggle = (ImageView) activity.findViewById(R.id.img_new_password);
        confirmPasswordEdit = (EditText) activity.findViewById(R.id.et_new_passworde2);
        confirmPasswordToggle = (ImageView) activity.findViewById(R.id.img_new_password2);
        exitButton = (TextView) activity.findViewById(R.id.btn_exit_login);
    }

    /**
     * Use this when the views sit under a separate root rather than the Activity's content.
     */
    public ModifyPasswordView(View rootView) {
        titleText = (TextView) rootView.findViewById(R.id.tv_title);
        accountText = (TextView) rootView.findViewById(R.id.tv_accountNumber);
        oldPasswordEdit = (EditText) rootView.findViewById(R.id.et_old_password);
        oldPasswordToggle = (ImageView) rootView.findViewById(R.id.img_old_password);
        newPasswordEdit = (EditText) rootView.findViewById(R.id.et_new_password);
        newPasswordToggle = (ImageView) rootView.findViewById(R.id.img_new_password);
        confirmPasswordEdit = (EditText) rootView.findViewById(R.id.et_new_passworde2);
        confirmPasswordToggle = (ImageView) rootView.findViewById(R.id.img_new_password2);
        exitButton = (TextView) rootView.findViewById(R.id.btn_exit_login);
    }

    /**
     * The activity must be a View.OnClickListener for the casts and a TextWatcher. One watcher
     * sees edits to both the new and confirm fields, while the old password field gets none.
     */
    public void bindListeners(ModifyPasswordActivity activity) {
        oldPasswordToggle.setOnClickListener((View.OnClickListener) activity);
        newPasswordToggle.setOnClickListener((View.OnClickListener) activity);
        confirmPasswordToggle.setOnClickListener((View.OnClickListener) activity);
        exitButton.setOnClickListener((View.OnClickListener) activity);
        newPasswordEdit.addTextChangedListener(activity);
        confirmPasswordEdit.addTextChangedListener(activity);
    }
}
