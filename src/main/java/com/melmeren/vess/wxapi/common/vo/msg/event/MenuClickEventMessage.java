/*
 * Event message for a menu click: the constructor sets the event name to CLICK after the parent
 * has set the type to event, and eventKey holds the key sent with the click.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class MenuClickEventMessage extends EventMessage {

    private static final long serialVersionUID = -8777798714907280023L;

    protected String eventKey;

    public MenuClickEventMessage() {
        event = "CLICK";
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public String toString() {
        return "MenuClickEventMessage [eventKey=" + eventKey + ", event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName
                + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
