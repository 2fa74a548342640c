/*
 * Renders a plain text reply, either as XML with a Content element or as JSON with text.content.
 * buildFrom creates one that is addressed back to the sender of an incoming Message.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.vess.wxapi.common.vo.msg.Message;

import java.util.Map;

/**
 * Text Result Message.
 * */
public class TextResultMessage extends ResultMessage {

	private static final long serialVersionUID = 3278027446467190806L;

	protected String content;

	public TextResultMessage() {
		this.msgType = "text";
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Override
	public String buildResultMessage() {
		StringBuffer buffer = new StringBuffer();
		// Content is appended last, after the four header fields, and is passed with true like the
		// other string values.
		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true))
				.append(wrapperContent("Content", getContent(), true));

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The JSON nests the content under text, beside touser and msgtype.
		Map text = MapUtils.makeMap("content", getContent());
		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType(), "text", text);

		return FastJsonUtils.toJSONString(result);
	}

	public static TextResultMessage buildFrom(Message msg, String content) {
		TextResultMessage txtResultMsg = new TextResultMessage();
		txtResultMsg.setMsgId(msg.getMsgId());
		// From and To swap so the reply returns to the sender: an incoming message from A to B
		// gives To=A and From=B. The msgId is copied, and createTime is not set.
		txtResultMsg.setToUserName(msg.getFromUserName());
		txtResultMsg.setFromUserName(msg.getToUserName());
		txtResultMsg.setContent(content);
		return txtResultMsg;
	}

	@Override
	public String toString() {
		return "TextResultMessage [content=" + content + ", msgType=" + msgType
				+ ", fromUserName=" + fromUserName + ", " + "toUserName="
				+ toUserName + ", msgId=" + msgId + ", createTime="
				+ createTime + "]";
	}
}
