/*
 * Response for a QR code request, giving the ticket as text and its lifetime in seconds as an
 * Integer.
 */
package com.melmeren.vess.wxapi.common.vo.resp;

import org.apache.commons.collections.MapUtils;

public class QRCodeResp extends BaseResp {

    private static final long serialVersionUID = 1161875154177010686L;

    public static final String KEY_TICKET = "ticket";
    public static final String KEY_EXPIRE_SECONDS = "expire_seconds";

    /**
     * 二维码ticket
     * 
     * @return
     */
    public String getTicket() {
        return MapUtils.getString(this, KEY_TICKET);
    }

    /**
     * 该二维码有效时间，以秒为单位。
     * 
     * @return
     */
    public Integer getExpireSeconds() {
        // Null when expire_seconds is absent or not numeric, unlike the int getters elsewhere that
        // default to 0.
        return MapUtils.getInteger(this, KEY_EXPIRE_SECONDS);
    }
}
