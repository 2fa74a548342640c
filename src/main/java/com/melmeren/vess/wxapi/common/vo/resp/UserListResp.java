/*
 * Response for a page of the user list, with int getters for total and count that default to 0,
 * the next_openid value, and the openid list nested under data.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class UserListResp extends BaseResp {

    private static final long serialVersionUID = 8943737485028873531L;

    public static final String KEY_TOTAL = "total";
    public static final String KEY_COUNT = "count";
    public static final String KEY_DATA = "data";
    public static final String KEY_USER_OPENID = "openid";
    public static final String KEY_USER_LIST_NEXT_OPENID = "next_openid";

    /**
     * 关注该公众账号的总用户数
     * 
     * @return
     */
    public int getTotal() {
        return MapUtils.getIntValue(this, KEY_TOTAL, 0);
    }

    /**
     * 拉取的OPENID个数
     * 
     * @return
     */
    public int getCount() {
        return MapUtils.getIntValue(this, KEY_COUNT, 0);
    }

    /**
     * 拉取列表的最后一个用户的OPENID
     * 
     * @return
     */
    public String getUserListNextOpenId() {
        // Null when next_openid is absent.
        return MapUtils.getString(this, KEY_USER_LIST_NEXT_OPENID);
    }

    /**
     * 获取用户列表
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<String> getUserOpenIdList() {
        // Both lookups must succeed: without a data map, or without an openid list inside it, an
        // immutable empty list is returned; otherwise the stored list itself is returned, not a
        // copy.
        if (containsKey(KEY_DATA)) {
            Map dataMap = (Map) get(KEY_DATA);
            if (dataMap.containsKey(KEY_USER_OPENID)) {
                return (List<String>) dataMap.get(KEY_USER_OPENID);
            } else {
                return Collections.emptyList();
            }
        } else {
            return Collections.emptyList();
        }
    }
}
