/*
 * Builds a reply that hands the conversation to customer service. The constructor fixes msgType to
 * transfer_customer_service, buildFrom fills the addressing from an incoming Message, and
 * buildResultMessage or buildResultJson then render it as XML or JSON.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.vess.wxapi.common.vo.msg.Message;

import java.util.Map;

/**
 * 
 * To transfer to Customer Service
 * */
public class DKFResultMessage extends ResultMessage {

	private static final long serialVersionUID = -510767608153512136L;

	/**
	 * buildFrom stores this value and toString prints it, but neither build method writes it into
	 * its output.
	 */
	String tipContent;

	public DKFResultMessage() {
		this.msgType = "transfer_customer_service";
	}

	public String getTipContent() {
		return tipContent;
	}

	public void setTipContent(String tipContent) {
		this.tipContent = tipContent;
	}

	@Override
	public String buildResultMessage() {
		StringBuffer buffer = new StringBuffer();
		// Only the four header fields are emitted. CreateTime is turned into text by concatenation
		// and passed with false, while the string fields are passed with true.
		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true));

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The JSON holds just touser and msgtype, with no nested body.
		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType());

		return FastJsonUtils.toJSONString(result);
	}

	public static DKFResultMessage buildFrom(Message msg, String tipContent) {
		DKFResultMessage dkfResultMsg = new DKFResultMessage();
		dkfResultMsg.setMsgId(msg.getMsgId());
		// Sender and receiver swap so the reply goes back to the sender: a message from A to B
		// yields To=A and From=B. The msgId is copied, and createTime is left unset here.
		dkfResultMsg.setToUserName(msg.getFromUserName());
		dkfResultMsg.setFromUserName(msg.getToUserName());
		dkfResultMsg.setTipContent(tipContent);
		return dkfResultMsg;
	}

	@Override
	public String toString() {
		return "DKFResultMessage [msgType=" + msgType + ", fromUserName="
				+ fromUserName + ", " + "toUserName=" + toUserName + ", msgId="
				+ msgId + ", createTime=" + createTime + ", tipContent="
				+ tipContent + "]";
	}
}
