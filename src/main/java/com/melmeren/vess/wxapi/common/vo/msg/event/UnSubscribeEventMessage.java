/*
 * Event message with no fields of its own; its constructor sets the event name to unsubscribe
 * after the parent sets the type to event.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class UnSubscribeEventMessage extends EventMessage {

    private static final long serialVersionUID = -5592182204375932515L;

    public UnSubscribeEventMessage() {
        event = "unsubscribe";
    }

    @Override
    public String toString() {
        return "UnSubscribeEventMessage [event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName
                + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
