/*
 * Checks the login screen's starting state: the password tab is selected, the privacy dialog is
 * showing, and login stays disabled until both mobile and password are typed.
 */
package com.mirito.shopmall.user.login.ui;

import android.app.Dialog;
import android.content.Intent;

import com.mirito.shopmall.user.login.AppTestBase;
import com.mirito.shopmall.user.login.R;
import com.mirito.shopmall.user.login.view.PrivacyDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginScreenTest extends AppTestBase {

    @Test
    public void startsOnPasswordTabWithPrivacyDialogAndLoginDisabled() {
        LoginActivity activity = start(LoginActivity.class, new Intent(app, LoginActivity.class));
        // Gives the tasks posted at startup time to run before the view state is checked.
        settle(200);
        assertTrue(activity.findViewById(R.id.tv_login_type_password).isSelected());
        assertFalse(activity.findViewById(R.id.tv_login_type_code).isSelected());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PrivacyDialog && dialog.isShowing());
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());

        type(activity, R.id.et_mobile_login, "13800000001");
        type(activity, R.id.et_password_login, "abc123");
        // Typing both fields is enough to enable login.
        assertTrue(activity.findViewById(R.id.btn_login).isEnabled());
    }
}
