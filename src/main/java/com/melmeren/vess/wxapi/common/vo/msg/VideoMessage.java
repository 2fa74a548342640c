/*
 * Holds an incoming video message, which references its video and thumbnail by media id. The
 * constructor fixes msgType to "video". toString prints both ids with the inherited message
 * fields.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

public class VideoMessage extends Message {

    private static final long serialVersionUID = 1L;

    protected String mediaId;

    protected String thumbMediaId;

    public VideoMessage() {
        msgType = "video";
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getThumbMediaId() {
        return thumbMediaId;
    }

    public void setThumbMediaId(String thumbMediaId) {
        this.thumbMediaId = thumbMediaId;
    }

    @Override
    public String toString() {
        return "VideoMessage [mediaId=" + mediaId + ", thumbMediaId=" + thumbMediaId + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
