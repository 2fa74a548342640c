/*
 * Response that reports a user's group id, read from the groupid entry through the project's own
 * MapUtils helper.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import com.melmeren.cube.common.util.MapUtils;

public class UserInGroupResp extends BaseResp {

    private static final long serialVersionUID = -2899620226287442273L;

    public static final String KEY_USER_IN_GROUP_ID = "groupid";

    /**
     * 用户所在的group ID
     * 
     * @return
     */
    public Integer getGroupId() {
        return MapUtils.getInteger(this, KEY_USER_IN_GROUP_ID);
    }
}
