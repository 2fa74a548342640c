/*
 * Response for OAuth2 user info, exposing each profile field through a getter that reads it from
 * the map with Apache MapUtils. Sex is handled as text, and the VAL_SEX constants give the three
 * values to compare it with.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import org.apache.commons.collections.MapUtils;

public class OAuth2UserInfoResp extends BaseResp {
    private static final long serialVersionUID = -6135714506305114066L;

    public static final String KEY_OPENID = "openid";

    public static final String KEY_NICK_NAME = "nickname";

    public static final String KEY_SEX = "sex";

    public static final String KEY_PROVINCE = "province";

    public static final String KEY_CITY = "city";

    public static final String KEY_COUNTRY = "country";

    public static final String KEY_HEAD_IMG_URL = "headimgurl";

    public static final String KEY_PRIVILEGE = "privilege";

    // 性别 / 未知
    public static final String VAL_SEX_UNKNOWN = "0";
    // 性别 / 男性
    public static final String VAL_SEX_MALE = "1";
    // 性别 / 女性
    public static final String VAL_SEX_FEMALE = "2";

    /**
     * 用户唯一标识
     * 
     * @return
     */
    public String getOpenId() {
        // Returns null when openid is absent.
        return MapUtils.getString(this, KEY_OPENID);
    }

    /**
     * 用户昵称
     * 
     * @return
     */
    public String getNickName() {
        return MapUtils.getString(this, KEY_NICK_NAME);
    }

    /**
     * 用户的性别, 0 / 未知; 1 / 男性; 2 / 女性
     * 
     * @return
     */
    public String getSex() {
        // A numeric sex of 1 becomes the string 1 through toString, so it equals VAL_SEX_MALE; a
        // missing key gives null, which matches none of the constants.
        return MapUtils.getString(this, KEY_SEX);
    }

    /**
     * 用户个人资料填写的省份
     * 
     * @return
     */
    public String getProvince() {
        return MapUtils.getString(this, KEY_PROVINCE);
    }

    /**
     * 普通用户个人资料填写的城市
     * 
     * @return
     */
    public String getCity() {
        return MapUtils.getString(this, KEY_CITY);
    }

    /**
     * 国家，如中国为CN
     * 
     * @return
     */
    public String getCountry() {
        return MapUtils.getString(this, KEY_COUNTRY);
    }

    /**
     * 用户头像
     * 
     * @return
     */
    public String getHeadImgUrl() {
        return MapUtils.getString(this, KEY_HEAD_IMG_URL);
    }

    /**
     * 用户特权信息，json 数组，如微信沃卡用户为（chinaunicom）
     * 
     * @return
     */
    public String getPrivilege() {
        // If the stored value is a parsed list rather than raw text, the result is the list's
        // toString form, such as [a, b], not JSON.
        return MapUtils.getString(this, KEY_PRIVILEGE);
    }
}
