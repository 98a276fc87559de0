/*
 * A Serializable title and url passed as the web_data extra to BaseWebViewActivity, which shows
 * the title and loads the url.
 */
package com.vellalix.common.model;

import java.io.Serializable;

public class WebModel implements Serializable {
    private String title;
    private String url;
    private String source;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
