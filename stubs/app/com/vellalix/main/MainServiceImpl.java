// Stand-in for the host app's main bundle (not part of the login bundle): the METHOD rules of MainService.
package com.vellalix.main;

import android.content.Context;
import android.content.Intent;

import com.vellalix.commonbusiness.common.bean.resp.BatchSettingVO;
import com.vellalix.main.presenter.GetAppSettingPresenter;
import com.vellalix.main.ui.MainActivity;
import com.zenderix.router.RouterCallback;

public class MainServiceImpl {

    public void startMainActivityClearList(RouterCallback callback, Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (callback != null) {
            callback.callback(new RouterCallback.Result<>(0, "", null));
        }
    }

    /** 登录后加载应用设置 */
    public void getAppSetting(final RouterCallback<BatchSettingVO> callback, Context context, int loginType,
            boolean isRegister, String userDetail) {
        new GetAppSettingPresenter(context, new GetAppSettingPresenter.AppSettingLoadFinishListener() {
            @Override
            public void onAppSettingLoadFinish(BatchSettingVO setting) {
                if (callback != null) {
                    callback.callback(setting != null ? new RouterCallback.Result<>(setting)
                            : new RouterCallback.Result<BatchSettingVO>(1, "获取应用设置失败", null));
                }
            }
        }).startGetAppSetting();
    }
}
