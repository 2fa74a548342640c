/*
 * Holds a location-report event. The constructor sets the inherited event name to "LOCATION", and
 * setters fill latitude, longitude and precision. toString prints these with the event name and
 * the common message fields.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class LocationEventMessage extends EventMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Latitude, longitude and precision are all kept as received text and are never parsed here.
     */
    protected String latitude;

    protected String longitude;

    protected String precision;

    public LocationEventMessage() {
        event = "LOCATION";
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPrecision() {
        return precision;
    }

    public void setPrecision(String precision) {
        this.precision = precision;
    }

    @Override
    public String toString() {
        return "LocationEventMessage [latitude=" + latitude + ", longitude=" + longitude + ", precision=" + precision + ", event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + getMsgId() + ", createTime=" + createTime + "]";
    }
}
