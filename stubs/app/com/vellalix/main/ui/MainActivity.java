// Stand-in for the host app's main screen (not part of the login bundle): one page that shows who is logged in.
package com.vellalix.main.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirito.shopmall.user.login.R;
import com.vellalix.common.rsbean.UserDetailVO;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.SPStorage;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, new UserFragment()).commitNow();
        }
    }

    /** The host's pages are Fragments; this one shows who is logged in, again each time it comes back. */
    public static class UserFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.app_stub_main, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            UserDetailVO user = SPStorage.getUserDetail(getActivity());
            TextView userText = getView().findViewById(R.id.app_stub_user);
            if (user == null || SPStorage.getLoginType(getActivity()) == ApiConstants.LoginType.游客.loginType) {
                userText.setText(R.string.app_stub_tourist);
            } else {
                userText.setText(getString(R.string.app_stub_logged_in, user.getMobileNo()));
            }
        }
    }
}
