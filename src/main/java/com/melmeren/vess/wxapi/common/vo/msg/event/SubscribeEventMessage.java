/*
 * Event message whose constructor sets the event name to subscribe; sceneId and ticket are
 * optional and stay null unless set.
 */
package com.melmeren.vess.wxapi.common.vo.msg.event;

public class SubscribeEventMessage extends EventMessage {

	private static final long serialVersionUID = -2814093195153740840L;

	// 未关注用户扫码携带场景值
	protected String sceneId = null;
	
	// 未关注用户扫码二维码信息
	protected String ticket = null;
	
	
	public String getSceneId() {
		return sceneId;
	}

	public void setSceneId(String sceneId) {
		this.sceneId = sceneId;
	}

	public String getTicket() {
		return ticket;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

	public SubscribeEventMessage() {
        event = "subscribe";
    }

    @Override
    public String toString() {
        // Leaves out sceneId and ticket, and reads the msgId field directly, so it prints null
        // until an id is set or derived by getMsgId.
        return "SubscribeEventMessage [event=" + event + ", msgType=" + msgType + ", fromUserName=" + fromUserName + ", toUserName=" + toUserName
                + ", msgId=" + msgId + ", createTime=" + createTime + "]";
    }
}
