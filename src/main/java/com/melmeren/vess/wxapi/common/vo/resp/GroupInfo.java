package com.melmeren.vess.wxapi.common.vo.resp;

import java.util.HashMap;
import java.util.Map;

/**
 * One user group as the API gives it (id, name, count).
 */
public class GroupInfo extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public GroupInfo(Map<String, Object> info) {
        super(info);
    }
}
