/*
 * Checks UserInfo.checkParams, which returns UserInfoError_No for a valid user and otherwise the
 * error for one bad field. Each failing case breaks two fields, so the result shows the order of
 * the checks: open id, then phone, then email, then age.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;

import com.calnenex.osdk.UserInfo.UserInfoError;

import org.junit.Test;

public class UserInfoTest {
    /**
     * Every field set here passes, so each case changes only the fields it tests.
     */
    private static UserInfo validUser() {
        UserInfo user = new UserInfo();
        user.openId = "u42";
        user.realName = "Li Lei";
        user.userName = "lilei";
        user.phone = "13800138000";
        user.email = "li.lei@example.com";
        user.age = 30;
        return user;
    }

    @Test
    public void checkParamsPassesAValidUserAndNamesTheFirstBadField() {
        UserInfo user = validUser();
        // A missing sex is not an error; checkParams fills in SECRET.
        user.sex = null;
        assertEquals(UserInfoError.UserInfoError_No, user.checkParams());
        assertEquals(UserInfo.SEX.SECRET, user.sex);

        user = validUser();
        user.openId = "";
        user.phone = "12345";
        assertEquals(UserInfoError.UserInfoError_OpenId, user.checkParams());

        user = validUser();
        user.phone = "12345";
        user.email = "li.lei@";
        assertEquals(UserInfoError.UserInfoError_Phone, user.checkParams());

        user = validUser();
        user.email = "li.lei@";
        user.age = -1;
        assertEquals(UserInfoError.UserInfoError_Email, user.checkParams());

        user = validUser();
        user.age = -1;
        assertEquals(UserInfoError.UserInfoError_Age, user.checkParams());

        user = validUser();
        // A 20-digit cid is rejected even with every other field valid.
        user.cid = "12345678901234567890";
        assertEquals(UserInfoError.UserInfoError_Cid, user.checkParams());
    }
}
