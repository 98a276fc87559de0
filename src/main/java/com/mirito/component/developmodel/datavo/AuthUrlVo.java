/*
 * Serializable so it can travel in the auth_url_vo Intent extra from the picker to DevelopModel.
 */
package com.mirito.component.developmodel.datavo;

import java.io.Serializable;

/**
 * 认证中心环境：名称与地址
 */
public class AuthUrlVo implements Serializable {
    public String name;
    public String url;

    public AuthUrlVo(String name, String url) {
        this.name = name;
        this.url = url;
    }
}
