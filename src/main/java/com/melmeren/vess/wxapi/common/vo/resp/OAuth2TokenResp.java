/*
 * Response for an OAuth2 token request, with typed getters that read the access token, lifetime,
 * refresh token, openid and scope from the map.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import org.apache.commons.collections.MapUtils;

public class OAuth2TokenResp extends BaseResp {

    private static final long serialVersionUID = -5690998922443319233L;

    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_TOKEN_EXPIRES_IN = "expires_in";
    public static final String KEY_REFRESH_TOKEN = "refresh_token";
    public static final String KEY_OPENID = "openid";
    public static final String KEY_SCOPE = "scope";

    /**
     * 获取接口调用凭证
     * 
     * @return String
     */
    public String getAccessToken() {
        // Like the other string getters here, returns null when the key is absent and otherwise
        // the stored value's toString.
        return MapUtils.getString(this, KEY_ACCESS_TOKEN);
    }

    /**
     * 凭证有效时长, 单位：秒
     * 
     * @return
     */
    public int getTokenExpiresIn() {
        // Gives 0 when expires_in is missing or not numeric; a stored 7200 or the string 7200 both
        // come back as 7200.
        return MapUtils.getIntValue(this, KEY_TOKEN_EXPIRES_IN, 0);
    }

    /**
     * 刷新拥有的access_token
     * 
     * @return String
     */
    public String getRefreshToken() {
        return MapUtils.getString(this, KEY_REFRESH_TOKEN);
    }

    /**
     * 当前openid
     * 
     * @return
     */
    public String getOpenId() {
        return MapUtils.getString(this, KEY_OPENID);
    }

    public String getScope() {
        return MapUtils.getString(this, KEY_SCOPE);
    }
}
