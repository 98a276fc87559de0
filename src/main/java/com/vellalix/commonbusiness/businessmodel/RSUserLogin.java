/*
 * Login reply: the RSBase status fields plus the Login in data.
 */
package com.vellalix.commonbusiness.businessmodel;

import com.vellalix.common.rsbean.base.RSBase;

public class RSUserLogin extends RSBase {
    public Login data;
}
