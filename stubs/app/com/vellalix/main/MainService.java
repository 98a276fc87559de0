// Stand-in for the host app's main bundle (not part of the login bundle): its router service behind RouterRules.
package com.vellalix.main;

import android.content.Context;

import com.vellalix.commonbusiness.common.bean.resp.BatchSettingVO;
import com.vellalix.main.ui.MainActivity;
import com.vellalix.main.ui.MapPickerActivity;
import com.zenderix.router.RouterCallback;
import com.zenderix.router.RouterService;
import com.zenderix.router.annotations.RouterImp;
import com.zenderix.router.annotations.RouterParam;
import com.zenderix.router.annotations.RouterType;
import com.zenderix.router.rule.RuleType;

public interface MainService extends RouterService {

    @RouterImp(impClass = MainActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void startMainActivity(RouterCallback callback, @RouterParam("context") Context context);

    @RouterImp(impClass = MainServiceImpl.class)
    @RouterType(RuleType.METHOD)
    void startMainActivityClearList(RouterCallback callback, @RouterParam("context") Context context);

    @RouterImp(impClass = MainServiceImpl.class)
    @RouterType(RuleType.METHOD)
    void getAppSetting(RouterCallback<BatchSettingVO> callback, @RouterParam("context") Context context,
            @RouterParam("loginType") int loginType, @RouterParam("isRegister") boolean isRegister,
            @RouterParam("userDetail") String userDetail);

    @RouterImp(impClass = MapPickerActivity.class)
    @RouterType(RuleType.ACTIVITY)
    void startMapActivityForResult(RouterCallback callback, @RouterParam("context") Context context,
            @RouterParam("location") String location, @RouterParam("requestCode") int requestCode);
}
