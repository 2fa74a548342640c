/*
 * Base for API responses kept as a map of parsed fields, with subclasses adding typed getters over
 * their own keys. isError and the two getters read the shared errcode and errmsg entries.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import java.util.HashMap;

import org.apache.commons.collections.MapUtils;

/**
 * 基本响应, 所有响应应该继承此类.
 */
public class BaseResp extends HashMap<String, Object> {

    private static final long serialVersionUID = 9126229083562893478L;

    // 成功返回
    public static final Integer ZERO = Integer.valueOf(0);

    public static final String KEY_ERR_CODE = "errcode";
    public static final String KEY_ERR_MSG = "errmsg";

    /**
     * 是否有错
     * 
     * @return
     */
    public boolean isError() {
        // A missing errcode is not an error, and when present it must equal the Integer 0 under
        // Integer.equals to count as success.
        return containsKey(KEY_ERR_CODE) && !ZERO.equals(get(KEY_ERR_CODE));
    }

    /**
     * 错误代码, 如果成功, 则为0或空
     * 
     * @return
     */
    public String getErrCode() {
        return MapUtils.getString(this, KEY_ERR_CODE);
    }

    /**
     * 错误信息, 如果成功, 则为空
     * 
     * @return
     */
    public String getErrMsg() {
        return MapUtils.getString(this, KEY_ERR_MSG);
    }
}
