/*
 * Response for a user profile, exposing subscription status, identity, profile fields and
 * subscribe time through getters that read the map with Apache MapUtils. The boolean and int
 * getters fall back to false and 0, while the other getters return null when their key is absent.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import org.apache.commons.collections.MapUtils;

public class UserInfoResp extends BaseResp {

    private static final long serialVersionUID = 3054638270485473987L;

    public static final String KEY_USER_SUBSCRIBE = "subscribe";
    public static final String KEY_USER_OPENID = "openid";
    public static final String KEY_USER_NICKNAME = "nickname";
    public static final String KEY_USER_SEX = "sex";
    public static final String KEY_USER_LANGUAGE = "language";
    public static final String KEY_USER_CITY = "city";
    public static final String KEY_USER_PROVINCE = "province";
    public static final String KEY_USER_COUNTRY = "country";
    public static final String KEY_USER_HEADIMGURL = "headimgurl";
    public static final String KEY_USER_SUBSCRIBE_TIME = "subscribe_time";

    /**
     * 用户是否订阅该公众号标识
     * 
     * @return
     */
    public boolean isUserSubscribe() {
        // A number counts as true when non-zero and a string when it reads true, so subscribe 1
        // gives true, 0 gives false and a missing key gives false.
        return MapUtils.getBooleanValue(this, KEY_USER_SUBSCRIBE, false);
    }

    /**
     * 用户的标识，对当前公众号唯一
     * 
     * @return
     */
    public String getUserOpenId() {
        return MapUtils.getString(this, KEY_USER_OPENID);
    }

    /**
     * 用户的昵称
     * 
     * @return
     */
    public String getUserNickName() {
        return MapUtils.getString(this, KEY_USER_NICKNAME);
    }

    /**
     * 用户的性别，值为1时是男性，值为2时是女性，值为0时是未知
     * 
     * @return
     */
    public int getUserSex() {
        // getInteger returns the default 0 when the key is missing or cannot be converted, and the
        // Integer is then unboxed, so sex 2 gives 2.
        return MapUtils.getInteger(this, KEY_USER_SEX, 0);
    }

    /**
     * 用户的语言，简体中文为zh_CN
     * 
     * @return
     */
    public String getUserLanguage() {
        return MapUtils.getString(this, KEY_USER_LANGUAGE);
    }

    /**
     * 用户所在城市
     * 
     * @return
     */
    public String getUserCity() {
        return MapUtils.getString(this, KEY_USER_CITY);
    }

    /**
     * 用户所在省份
     * 
     * @return
     */
    public String getUserProvince() {
        return MapUtils.getString(this, KEY_USER_PROVINCE);
    }

    /**
     * 用户所在国家
     * 
     * @return
     */
    public String getUserCountry() {
        return MapUtils.getString(this, KEY_USER_COUNTRY);
    }

    /**
     * 用户头像
     * 
     * @return
     */
    public String getUserHeadImgUrl() {
        return MapUtils.getString(this, KEY_USER_HEADIMGURL);
    }

    /**
     * 用户关注时间，为时间戳
     * 
     * @return
     */
    public Integer getUserSubScribeTime() {
        // Returns an Integer rather than int, so a missing subscribe_time comes back as null and
        // unboxing it would throw.
        return MapUtils.getInteger(this, KEY_USER_SUBSCRIBE_TIME);
    }
}
