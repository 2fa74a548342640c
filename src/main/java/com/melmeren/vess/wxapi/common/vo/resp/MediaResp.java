/*
 * Response for a media call with typed getters for the media type, id and creation time.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import org.apache.commons.collections.MapUtils;

public class MediaResp extends BaseResp {

    private static final long serialVersionUID = 2188175128255602524L;

    public static final String KEY_MEDIA_TYPE = "type";
    public static final String KEY_MEDIA_ID = "media_id";
    public static final String KEY_MEDIA_CREATE_AT = "created_at";

    public String getMediaType() {
        return MapUtils.getString(this, KEY_MEDIA_TYPE);
    }

    public String getMediaId() {
        return MapUtils.getString(this, KEY_MEDIA_ID);
    }

    public Integer getMediaCreateAt() {
        // Apache MapUtils gives null when the key is missing or the value cannot be turned into a
        // number; a numeric string such as 100 becomes 100.
        return MapUtils.getInteger(this, KEY_MEDIA_CREATE_AT);
    }
}
