/*
 * Both build methods return a single space. The only payload is the Message held in
 * reDefineMessage, which is set by the constructor or the setter.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.vess.wxapi.common.vo.msg.Message;

/**
 * Carries a replacement message instead of a reply.
 * */
public class ReDefineResultMessage extends ResultMessage {

	private static final long serialVersionUID = 6596441531828516872L;

	/**
	 * Marked transient, so Java serialization drops it and a deserialized instance holds null
	 * here.
	 */
	transient Message reDefineMessage = null;

	public ReDefineResultMessage(Message msg) {
		this.msgType = "redefine";
		this.reDefineMessage = msg;
	}

	public ReDefineResultMessage() {
		this.msgType = "redefine";
	}

	@Override
	public String buildResultMessage() {
		return " ";
	}

	@Override
	public String buildResultJson() {
		return " ";
	}

	public Message getReDefineMessage() {
		return reDefineMessage;
	}

	public void setReDefineMessage(Message reDefineMessage) {
		this.reDefineMessage = reDefineMessage;
	}
}
