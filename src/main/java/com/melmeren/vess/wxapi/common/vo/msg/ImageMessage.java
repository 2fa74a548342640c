/*
 * Holds an incoming image message. The constructor fixes msgType to "image" and the setters fill
 * the media id and picture address. toString prints these together with the fields inherited from
 * Message.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

public class ImageMessage extends Message {

    private static final long serialVersionUID = 1L;

    protected String mediaId;

    protected String picUrl;

    public ImageMessage() {
        // Message has no setter for msgType, so each subclass fixes it in its constructor.
        msgType = "image";
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    @Override
    public String toString() {
        return "ImageMessage [mediaId=" + mediaId + ", picUrl=" + picUrl + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
