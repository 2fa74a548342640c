/*
 * Holds a QR code scan event. The constructor sets the inherited event name to "SCAN", and setters
 * fill the event key and the ticket. toString prints both with the common message fields.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class ScanEventMessage extends EventMessage {

    private static final long serialVersionUID = 1L;

    protected String eventKey;

    protected String ticket;

    public ScanEventMessage() {
        event = "SCAN";
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getTicket() {
        return ticket;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    @Override
    public String toString() {
        return "ScanEventMessage [eventKey=" + eventKey + ", ticket=" + ticket + ", event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + getMsgId() + ", createTime=" + createTime + "]";
    }
}
