/*
 * Static helpers that forward to YJPAgent. One sets the user and city from a UserDetailVO, passing
 * null for both when the user is null. The other triggers a report.
 */
package com.vellalix.common.agentbean;

import android.content.Context;

import com.teldalia.analytics.YJPAgent;
import com.vellalix.common.rsbean.UserDetailVO;

public class YJPAgentManager {

    public static void setYJPAgentUserIdAndCityId(Context context, UserDetailVO user) {
        if (user == null) {
            YJPAgent.setUser(null, null);
        } else {
            YJPAgent.setUser(user.getUserId(), user.getCityId());
        }
    }

    public static void setYJPAgentReport(Context context) {
        YJPAgent.report();
    }
}
