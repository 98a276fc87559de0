/*
 * Sends a registration request and reports its outcome to one caller-supplied listener.
 * postRegister refuses a request whose Register is null or has an empty detail address, stores the
 * listener, wraps the Register in RQData and posts it with the single shared registerCallback.
 * That callback passes the server's success flag, or false on failure, to whichever listener was
 * stored last, so a second postRegister before the first reply returns both replies to the newer
 * listener. On failure it also shows a toast chosen by error kind.
 */
package com.mirito.shopmall.user.login.presenter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vellalix.common.callback.YJPModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.businessmodel.Register;
import com.vellalix.commonbusiness.businessmodel.base.RQData;
import com.alvovo.tools.okhttp.request.RequestCall;
import com.alvovo.tools.utils.StringUtil;
import com.alvovo.tools.utils.ToastUtils;
import com.mirito.shopmall.user.login.ApiUrls;
import com.mirito.shopmall.user.login.R;

public class RegisterPresenter {
    private Context context;
    private OnRegisterEndListener registerEndListener;
    /**
     * One callback instance serves every request. It reads registerEndListener when the reply
     * arrives, not when the request was sent.
     */
    private YJPModelCallback<RSBase> registerCallback = new YJPModelCallback<RSBase>() {
        @Override
        public void success(RSBase response) {
            // A reply that reaches success can still carry response.success false, and that value
            // is passed on as it is.
            if (registerEndListener != null)
                registerEndListener.onRegisterEnd(response.success);
        }

        @Override
        public void failed(int errorKind, Exception e, RSBase errorModel) {
            if (registerEndListener != null)
                registerEndListener.onRegisterEnd(false);
            // The toast is chosen in order: errorKind 1 gives the nonetwork_v2 string, then a
            // non-empty desc from the server's error body, and otherwise the serviceexp_v2 string.
            if (errorKind == 1) {
                ToastUtils.show(context, R.string.nonetwork_v2);
            } else if (errorModel != null && !StringUtil.isEmpty(errorModel.desc)) {
                ToastUtils.show(context, errorModel.desc);
            } else {
                ToastUtils.show(context, R.string.serviceexp_v2);
            }
        }
    };

    public RegisterPresenter(Context context) {
        this.context = context;
    }

    public RequestCall postRegister(@NonNull Register register, @NonNull OnRegisterEndListener listener) {
        // Null and an empty detail address are checked here even though the parameters are marked
        // @NonNull. Both cases return null without calling the listener, so callers must handle a
        // null RequestCall.
        if (register == null || StringUtil.isEmpty(register.getDetailAddress())) {
            ToastUtils.show(context, "详细地址不能为空");
            return null;
        }
        // The listener is stored only after validation passes, so a rejected call leaves the
        // earlier listener in place.
        registerEndListener = listener;
        RQData data = new RQData(context, register);
        return ApiUtils.postNoToken(context, ApiUrls.USER_REGISTER.getUrl(context), data, registerCallback);
    }

    public interface OnRegisterEndListener {
        void onRegisterEnd(boolean success);
    }

}
