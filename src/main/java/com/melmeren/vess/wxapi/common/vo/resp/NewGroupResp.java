/*
 * Response for creating a group, read with the dotted keys group.id and group.name through the
 * project's own MapUtils rather than the Apache one.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import com.melmeren.cube.common.util.MapUtils;

public class NewGroupResp extends BaseResp {

    private static final long serialVersionUID = 2806078762012107468L;
    
    public static final String KEY_GROUP_ID = "group.id";
    public static final String KEY_GROUP_NAME = "group.name";

    public Integer getGroupId() {
        return MapUtils.getInteger(this, KEY_GROUP_ID);
    }

    public String getGroupName() {
        return MapUtils.getString(this, KEY_GROUP_NAME);
    }
}
