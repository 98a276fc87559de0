/*
 * Receives WeChat SDK callbacks. The intent is passed to IWXAPI in onCreate, and again in
 * onNewIntent when the activity is reused. A successful SendAuth response forwards its code to the
 * LoginService newLoginPresenterLogin route and leaves this page open. Any incoming request, any
 * other response type and any error code finish the page at once.
 */
package com.mirito.shopmall.user.login.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zenderix.router.ZenderixRouter;

/**
 * 微信授权回调：拿到 code 交给 LoginService.newLoginPresenterLogin（由它结束本页）
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the intent this reused instance is handling.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Both the response type and ERR_OK are checked, so a cancelled or denied authorisation
        // falls into the else branch and closes the page.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            String code = ((SendAuth.Resp) resp).code;
            ZenderixRouter.getClient(this).build("zenderix://LoginService/newLoginPresenterLogin?code=" + code).navigate();
        } else {
            finish();
        }
    }
}
