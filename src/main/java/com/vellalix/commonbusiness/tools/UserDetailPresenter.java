/*
 * Fetches the current user's details with ApiUtils.post, not the postNoToken used by the
 * presenters that work without a login. The response data goes to the listener unchanged, and null
 * is passed on failure.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.UserDetailVO;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.common.bean.req.RQAppInfo;

/**
 * 当前登录用户的详情
 */
public class UserDetailPresenter {
    private Context context;

    public UserDetailPresenter(Context context) {
        this.context = context;
    }

    public void userDetail(final OnUserDetailEndListener listener) {
        ApiUtils.post(context, ApiUrls.用户详情.getUrl(context), new RQAppInfo(context),
                new BaseModelCallback<RSBaseData<UserDetailVO>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        // The data is passed through even if it is null, so a null alone does not
                        // prove the request failed.
                        listener.onEnd(((RSBaseData<UserDetailVO>) rsBase).data);
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        listener.onEnd(null);
                    }
                });
    }

    public interface OnUserDetailEndListener {
        /**
         * @param userDetailVO 失败时为 null
         */
        void onEnd(UserDetailVO userDetailVO);
    }
}
