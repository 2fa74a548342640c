/*
 * Abstract base for event messages that sets the message type to event; subclasses fix the event
 * name, and getMsgId fills in an id when none was set.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

import com.melmeren.cube.common.util.DigestUtils;
import com.melmeren.vess.wxapi.common.vo.msg.Message;

public abstract class EventMessage extends Message {

    private static final long serialVersionUID = 2635100013412427800L;

    protected String event;

    public EventMessage() {
        msgType = "event";
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    @Override
    public String getMsgId() {
        if (msgId == null) {
            // Hashes the sender name and create time joined as text, so u1 and 100 give u1100,
            // then stores the result so later calls reuse it.
            msgId = DigestUtils.MD5Encode(getFromUserName() + getCreateTime());
        }
        return msgId;
    }

    @Override
    public String toString() {
        return "EventMessage [event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId="
                + getMsgId() + ", createTime=" + createTime + "]";
    }
}
