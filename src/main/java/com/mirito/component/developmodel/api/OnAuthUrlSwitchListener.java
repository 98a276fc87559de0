/*
 * Callback that receives the auth-center environment picked on the developer screen.
 */
package com.mirito.component.developmodel.api;

import com.mirito.component.developmodel.datavo.AuthUrlVo;

public interface OnAuthUrlSwitchListener {
    void onAuthUrlSwitched(AuthUrlVo s);
}
