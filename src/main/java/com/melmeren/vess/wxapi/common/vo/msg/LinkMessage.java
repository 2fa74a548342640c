/*
 * Holds an incoming link message, with title, description and target address filled through
 * setters. The constructor fixes msgType to "link", so getMsgType identifies the kind. toString
 * prints the link fields together with the sender, receiver, id and time from Message.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

public class LinkMessage extends Message {

    private static final long serialVersionUID = 1L;

    protected String title;

    protected String description;

    protected String url;

    public LinkMessage() {
        msgType = "link";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "LinkMessage [title=" + title + ", description=" + description + ", url=" + url + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
