/*
 * Holds an incoming location message: the two coordinates, the map scale and a place label. The
 * constructor fixes msgType to "location". toString prints them alongside the inherited message
 * fields.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

public class LocationMessage extends Message {

    private static final long serialVersionUID = 1L;

    /**
     * The coordinates and scale are kept as received text, not parsed into numbers, so their
     * format is whatever the setter was given.
     */
    protected String locationX;

    protected String locationY;

    protected String scale;

    protected String label;

    public LocationMessage() {
        msgType = "location";
    }

    public String getLocationX() {
        return locationX;
    }

    public void setLocationX(String locationX) {
        this.locationX = locationX;
    }

    public String getLocationY() {
        return locationY;
    }

    public void setLocationY(String locationY) {
        this.locationY = locationY;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return "LocationMessage [locationX=" + locationX + ", locationY=" + locationY + ", scale=" + scale + ", label=" + label + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
