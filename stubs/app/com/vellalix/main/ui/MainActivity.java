// Stand-in for the host app's main screen (not part of the login bundle): only shows who is logged in.
package com.vellalix.main.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mirito.shopmall.user.login.R;
import com.vellalix.common.rsbean.UserDetailVO;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_stub_main);
        UserDetailVO user = SPStorage.getUserDetail(this);
        TextView userText = findViewById(R.id.app_stub_user);
        if (user == null || SPStorage.getLoginType(this) == ApiConstants.LoginType.游客.loginType) {
            userText.setText(R.string.app_stub_tourist);
        } else {
            userText.setText(getString(R.string.app_stub_logged_in, user.getMobileNo()));
        }
    }
}
