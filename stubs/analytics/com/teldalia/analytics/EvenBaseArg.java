// Stand-in for the analytics SDK's event argument (the real SDK is not available): holds what YJPAgent logs.
package com.teldalia.analytics;

import java.util.Map;

public class EvenBaseArg {

    public final String id;
    public final String name;
    public final Map args;
    public String pageId;

    public EvenBaseArg(String id, String name, Map args) {
        this.id = id;
        this.name = name;
        this.args = args;
    }

    public void setPageID(String pageId) {
        this.pageId = pageId;
    }
}
