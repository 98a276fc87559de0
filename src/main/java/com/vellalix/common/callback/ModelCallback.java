/*
 * Holds UrlType, the kind of address to call: 0 for business, 1 for the auth center.
 */
package com.vellalix.common.callback;

public interface ModelCallback {

    enum UrlType {
        业务url(0), 认证中心url(1);

        public int type;

        UrlType(int type) {
            this.type = type;
        }
    }
}
