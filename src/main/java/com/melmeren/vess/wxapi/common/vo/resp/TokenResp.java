/*
 * Response for an access token request with getters for the token and its lifetime in seconds.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import org.apache.commons.collections.MapUtils;

public class TokenResp extends BaseResp {

    private static final long serialVersionUID = -862566621812460067L;

    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_TOKEN_EXPIRES_IN = "expires_in";

    /**
     * 获取到的凭证
     * 
     * @return
     */
    public String getAccessToken() {
        return MapUtils.getString(this, KEY_ACCESS_TOKEN);
    }

    /**
     * 凭证有效时间，单位：秒
     * 
     * @return
     */
    public int getTokenExpiresIn() {
        // Missing or non-numeric expires_in yields 0; a stored 7200 yields 7200.
        return MapUtils.getIntValue(this, KEY_TOKEN_EXPIRES_IN, 0);
    }
}
