/*
 * Refresh reply: the RSBase status fields plus the new Login in data.
 */
package com.vellalix.commonbusiness.businessmodel;

import com.vellalix.common.rsbean.base.RSBase;

public class RSRefreshToken extends RSBase {
    public Login data;
}
