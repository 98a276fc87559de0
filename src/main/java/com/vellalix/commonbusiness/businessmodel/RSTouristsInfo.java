/*
 * Tourist info reply: the RSBase status fields plus a TouristsInfo in data.
 */
package com.vellalix.commonbusiness.businessmodel;

import com.vellalix.common.rsbean.base.RSBase;

public class RSTouristsInfo extends RSBase {
    public TouristsInfo data;
}
