/*
 * Holds the caller's Context or support Fragment, as given to ZenderixRouter.getClient, and builds
 * RouterRequest objects bound to it from rule strings or parsed URIs.
 */
package com.zenderix.router;

import com.zenderix.router.uri.ZenderixUri;

public class Client {

    /** Context 或 support Fragment */
    private final Object context;

    /**
     * Package-private: instances come only from ZenderixRouter.getClient.
     */
    Client(Object context) {
        this.context = context;
    }

    public RouterRequest build(String rule) {
        return build(new ZenderixUri(rule));
    }

    public RouterRequest build(ZenderixUri uri) {
        return new RouterRequest(context, uri);
    }
}
