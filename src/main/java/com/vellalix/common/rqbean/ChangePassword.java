/*
 * Request body for a password change, pairing the old password with the new one.
 */
package com.vellalix.common.rqbean;

public class ChangePassword {
    public String oldPassword;
    public String newPassword;

    public ChangePassword(String oldPassword, String newPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }
}
