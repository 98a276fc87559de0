/*
 * Asks the server, without a login token, whether a mobile number already has an account, and
 * reports the outcome to a listener as a state code plus an exists flag. validate puts the number
 * under "mobileNo" and posts it. A successful response gives state 0 and whether the returned data
 * is Boolean.TRUE. Any failure gives state 1 with exists false.
 */
package com.vellalix.commonbusiness.tools;

import android.content.Context;

import com.vellalix.common.callback.BaseModelCallback;
import com.vellalix.common.rsbean.base.RSBase;
import com.vellalix.common.rsbean.base.RSBaseData;
import com.vellalix.common.tools.ApiUrls;
import com.vellalix.common.tools.ApiUtils;
import com.vellalix.commonbusiness.businessmodel.base.RQData;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机号是否已注册
 */
public class AccountExistPresenter {
    /**
     * Used both to build the request body and to resolve the endpoint URL.
     */
    private Context context;

    public AccountExistPresenter(Context context) {
        this.context = context;
    }

    public void validate(String mobile, final OnAccountExistListener listener) {
        Map<String, String> data = new HashMap<>();
        data.put("mobileNo", mobile);
        ApiUtils.postNoToken(context, ApiUrls.账号是否存在.getUrl(context), new RQData(context, data),
                new BaseModelCallback<RSBaseData<Boolean>>() {
                    @Override
                    public void success(RSBase rsBase) {
                        // Boolean.TRUE.equals maps a null data field to false instead of failing
                        // on unboxing.
                        boolean exists = Boolean.TRUE.equals(((RSBaseData<Boolean>) rsBase).data);
                        listener.onAccountValidateEnd(AccountExistState.成功.state, exists);
                    }

                    @Override
                    public void failed(int errType, Exception e, RSBase rsBase) {
                        // exists is false here only because the check failed, so callers must test
                        // the state before trusting it.
                        listener.onAccountValidateEnd(AccountExistState.不正确.state, false);
                    }
                });
    }

    /**
     * The state values 0 and 1 are the integers passed to onAccountValidateEnd.
     */
    public enum AccountExistState {
        成功(0), 不正确(1);

        public int state;

        AccountExistState(int state) {
            this.state = state;
        }
    }

    public interface OnAccountExistListener {
        void onAccountValidateEnd(int state, boolean exists);
    }
}
