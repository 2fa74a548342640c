/*
 * Response for a menu query that builds MenuInfo objects from the button list on the first call
 * and caches them in the map itself.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import com.melmeren.cube.common.util.MapUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MenuListResp extends BaseResp {

    private static final long serialVersionUID = -2667772977631868175L;

    private static final String KEY_TMP_MENU_LIST = "__MenuList";
    private static final String KEY_BUTTONS = "menu.button";
    public static final String KEY_MENU = "menu";

    /**
     * 获取菜单列表
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    public List<MenuInfo> getMenus() {
        if (containsKey(KEY_TMP_MENU_LIST)) {
            return (List<MenuInfo>) get(KEY_TMP_MENU_LIST);
        }
        if (containsKey(KEY_MENU)) {
            List<MenuInfo> menus = new ArrayList<MenuInfo>();
            // Presence is checked on the top-level menu key, but the list is read with the dotted
            // key menu.button through the project's own MapUtils; if that yields null or an empty
            // list, an empty list is still cached.
            List<Map> infoList = MapUtils.getList(this, KEY_BUTTONS);
            if (infoList != null && infoList.size() > 0) {
                for (int i = 0; i < infoList.size(); i++) {
                    menus.add(new MenuInfo(infoList.get(i)));
                }
            }
            put(KEY_TMP_MENU_LIST, menus);
            return menus;
        } else {
            return Collections.emptyList();
        }
    }
}
