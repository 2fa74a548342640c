package com.melmeren.vess.wxapi.common.vo.resp;

import java.util.HashMap;
import java.util.Map;

/**
 * One menu button as the API gives and takes it (type, name, key or url, sub_button).
 */
public class MenuInfo extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public MenuInfo(Map<String, Object> info) {
        super(info);
    }
}
