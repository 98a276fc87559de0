/*
 * Fetches user classes for the registration screen and shows those of the display type in a
 * one-row grid. requestUserClasses posts app info only when the configured URL starts with "http".
 * The reply is filtered to entries whose userClassType equals the display type, and a non-empty
 * result builds a new adapter and sets it on the RecyclerView. setOnSwitchUserClassClickListener
 * has to be called before the reply arrives, because the listener is copied into the adapter only
 * when the adapter is created. getSelectedUserClass returns "" until an adapter exists.
 */
package com.mirito.shopmall.user.login.presenter;

import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.vellalix.common.callback.YJPModelCallback;
import com.vellalix.common.rsbean.RSListUserPriceClass;
import com.vellalix.common.rsbean.UserClassType;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiConstants;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;
import com.mirito.shopmall.user.login.ApiUrls;
import com.mirito.shopmall.user.login.adapter.UserDisplayClassAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserClassPresenter {
    private Activity activity;
    private UserDisplayClassAdapter userClassAdapter;
    private UserDisplayClassAdapter.OnSwitchUserClassClickListener switchUserClassClickListener;
    private RecyclerView recyclerView;

    /**
     * The reply is received as RSBase and cast to RSListUserPriceClass before it is filtered.
     */
    private YJPModelCallback<RSListUserPriceClass> userClassCallback = new YJPModelCallback<RSListUserPriceClass>() {
        @Override
        public void success(RSBase response) {
            handleUserClasses((RSListUserPriceClass) response);
        }

        public void handleUserClasses(RSListUserPriceClass response) {
            if (response.data != null && !response.data.isEmpty()) {
                List<UserClassType> userClasses = new ArrayList<>();
                for (UserClassType type : response.data) {
                    // Only entries matching the display class type are kept. For example, a reply
                    // with two display entries and one other entry gives a two-item list.
                    if (type.userClassType == ApiConstants.UserClassTypeEm.展示类别.type) {
                        userClasses.add(type);
                    }
                }
                // a grid needs at least one column
                if (!userClasses.isEmpty()) {
                    showUserClasses(userClasses);
                }
            }
        }

    };

    public UserClassPresenter(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void requestUserClasses() {
        String url = ApiUrls.USER_REGISTER_DISPLAY.getUrl(activity);
        // A URL that does not start with "http" stops the request silently, so the grid is left
        // without an adapter.
        if (!url.startsWith("http")) return;
        RQAppInfo appInfo = new RQAppInfo(activity);
        ApiUtils.postNoToken(activity, url, appInfo, userClassCallback);
    }

    /**
     * Each call replaces the adapter, so a selection made in an earlier adapter is lost.
     */
    private void showUserClasses(List<UserClassType> list) {
        userClassAdapter = new UserDisplayClassAdapter(list);
        userClassAdapter.setOnSwitchUserClassClickListener(switchUserClassClickListener);
        // The column count equals the item count, so all classes share one row. For example, three
        // classes give a three-column grid.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, list.size()));
        recyclerView.setAdapter(userClassAdapter);
    }

    public String getSelectedUserClass() {
        // Before any successful reply there is no adapter, and an empty string stands for no
        // selection.
        return userClassAdapter == null ? "" : userClassAdapter.getSelectedUserClassId();
    }

    public void setOnSwitchUserClassClickListener(UserDisplayClassAdapter.OnSwitchUserClassClickListener listener) {
        switchUserClassClickListener = listener;
    }
}
