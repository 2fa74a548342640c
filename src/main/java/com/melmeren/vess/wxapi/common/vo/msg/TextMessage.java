/*
 * Text message value object whose constructor fixes the message type to text and which holds the
 * body in content. The static copyFrom builds a fresh text message from another message's id, time
 * and user names plus new content.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

public class TextMessage extends Message {

    private static final long serialVersionUID = 530548483270778319L;

    protected String content;

    public TextMessage() {
        msgType = "text";
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        return "TextMessage [content=" + content + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName
                + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }

    public static TextMessage copyFrom(Message msg, String content) {
        TextMessage txtMsg = new TextMessage();
        txtMsg.setMsgId(msg.getMsgId());
        txtMsg.setCreateTime(msg.getCreateTime());
        // Names are copied in the same direction, not swapped, and msgType is not copied, so it
        // stays text.
        txtMsg.setToUserName(msg.getToUserName());
        txtMsg.setFromUserName(msg.getFromUserName());
        txtMsg.setContent(content);
        return txtMsg;
    }
}
