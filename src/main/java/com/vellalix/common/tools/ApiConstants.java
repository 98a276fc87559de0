/*
 * Enum codes exchanged with the API: login types 0 to 4 and user class type 1, each exposing its
 * int value.
 */
package com.vellalix.common.tools;

public class ApiConstants {

    public enum LoginType {
        未登录(0), 游客(1), 密码(2), 验证码(3), 微信(4);

        public int loginType;

        LoginType(int loginType) {
            this.loginType = loginType;
        }
    }

    public enum UserClassTypeEm {
        展示类别(1);

        public int type;

        UserClassTypeEm(int type) {
            this.type = type;
        }
    }
}
