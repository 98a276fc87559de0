/*
 * Fetches the business API address from the authentication center and stores it with
 * SPStorage.setApiUrl. The request carries RQAppInfo to getAuthorUrl(), and the callback is built
 * with the auth-center URL type, unlike the other presenters, which resolve their URL through
 * getUrl(context). The optional listener learns only whether the call succeeded.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.callback.ModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.common.tools.SPStorage;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 向认证中心取业务接口地址并保存
 */
public class BaseApiUrlPresenter {
    private Context context;

    public BaseApiUrlPresenter(Context context) {
        this.context = context;
    }

    /**
     * @param listener 可以为 null
     */
    public void getApiUrl(final OnBaseApiUrlListener listener) {
        // getAuthorUrl() takes no context, so this request does not depend on an already stored
        // business address.
        ApiUtils.postNoToken(context, ApiUrls.获取业务地址.getAuthorUrl(), new RQAppInfo(context),
                new BaseModelCallback<RSBaseData<String>>(ModelCallback.UrlType.认证中心url.type) {
                    @Override
                    public void success(RSBase rsBase) {
                        // The returned string is stored as is, null included, and the listener
                        // still reports true.
                        SPStorage.setApiUrl(context, ((RSBaseData<String>) rsBase).data);
                        // A null listener is allowed, for callers that only need the stored
                        // address.
                        if (listener != null) {
                            listener.onEnd(true);
                        }
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        if (listener != null) {
                            listener.onEnd(false);
                        }
                    }
                });
    }

    public interface OnBaseApiUrlListener {
        void onEnd(boolean success);
    }
}
