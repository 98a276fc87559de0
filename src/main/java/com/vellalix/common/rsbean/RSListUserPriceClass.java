/*
 * A response whose data field holds the list of user classes.
 */
package com.vellalix.common.rsbean;

import com.vellalix.common.rsbean.base.RSBase;

import java.util.List;

public class RSListUserPriceClass extends RSBase {
    public List<UserClassType> data;
}
