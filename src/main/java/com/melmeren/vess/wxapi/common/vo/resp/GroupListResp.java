/*
 * Response for a group list that turns the raw groups entry, a list of maps, into GroupInfo
 * objects on the first call and caches the result in the map itself under a private key.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GroupListResp extends BaseResp {

    private static final long serialVersionUID = 915933878000875123L;

    // 本地定义的分组列表缓存
    private static final String KEY_TMP_GROUP_LIST = "__GroupList";

    // 返回的”分组列表” 原始名称
    public static final String KEY_GROUPS = "groups";

    /**
     * 获取分组列表
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<GroupInfo> getGroups() {
        if (containsKey(KEY_TMP_GROUP_LIST)) {
            return (List<GroupInfo>) get(KEY_TMP_GROUP_LIST);
        }
        if (containsKey(KEY_GROUPS)) {
            List<Map> groups = (List<Map>) get(KEY_GROUPS);
            List<GroupInfo> groupList = new ArrayList<GroupInfo>(groups.size());
            for (Map m : groups) {
                groupList.add(new GroupInfo(m));
            }
            // Later calls return this same list, so changes to it persist; with no groups entry
            // nothing is cached and an immutable empty list comes back.
            put(KEY_TMP_GROUP_LIST, groupList);
            return groupList;
        } else {
            return Collections.emptyList();
        }
    }
}
