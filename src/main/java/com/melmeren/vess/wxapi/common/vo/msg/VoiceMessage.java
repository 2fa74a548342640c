/*
 * Holds an incoming voice message: its media id, audio format and recognition text. The
 * constructor fixes msgType to "voice". toString prints these with the inherited message fields.
 */
package com.melmeren.vess.wxapi.common.vo.msg;

public class VoiceMessage extends Message {

    private static final long serialVersionUID = 1L;

    protected String mediaId;

    protected String format;

    /**
     * Stays null unless setRecognition is called, so readers must allow for a missing value.
     */
    protected String recognition;

    public VoiceMessage() {
        msgType = "voice";
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getRecognition() {
        return recognition;
    }

    public void setRecognition(String recognition) {
        this.recognition = recognition;
    }

    @Override
    public String toString() {
        return "VoiceMessage [mediaId=" + mediaId + ", format=" + format + ", recognition=" + recognition + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
