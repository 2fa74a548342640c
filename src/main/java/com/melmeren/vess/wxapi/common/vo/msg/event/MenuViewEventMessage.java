/*
 * Event message for a menu view action: the constructor sets the event name to VIEW after the
 * parent has set the type to event, and eventKey holds the key sent with it.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class MenuViewEventMessage extends EventMessage {

    private static final long serialVersionUID = -9062804621456647174L;

    protected String eventKey;

    public MenuViewEventMessage() {
        event = "VIEW";
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    @Override
    public String toString() {
        return "MenuViewEventMessage [eventKey=" + eventKey + ", event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName
                + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
