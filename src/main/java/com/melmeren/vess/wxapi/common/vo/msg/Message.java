/*
 * Carries the fields every message type shares: type name, sender, receiver, message id and
 * creation time. msgType has no setter, so only subclass constructors decide it; the other fields
 * are filled through setters.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

import com.melmeren.vess.wxapi.common.vo.IMessage;

import java.io.Serializable;

/**
 * Base of every received message and of every reply; createTime is a Unix timestamp in seconds.
 */
public abstract class Message implements IMessage, Serializable {

    private static final long serialVersionUID = 1L;

    protected String msgType;

    protected String fromUserName;

    protected String toUserName;

    /**
     * Kept as text, so ids of any length pass through without numeric conversion.
     */
    protected String msgId;

    /**
     * An int caps this at 2147483647 seconds; a value such as 1700000000 fits well below that.
     */
    protected int createTime;

    public String getMsgType() {
        return msgType;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getCreateTime() {
        return createTime;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }
}
