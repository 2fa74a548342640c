/*
 * Renders a reply as a single space in both XML and JSON. get returns one shared instance, though
 * the public constructor still allows new ones.
 */
package com.melmeren.vess.wxapi.common.vo.result;

public class NullResultMessage extends ResultMessage {

	private static final long serialVersionUID = -1634426070266306381L;

	private static final NullResultMessage instance = new NullResultMessage();

	public NullResultMessage() {
		this.msgType = "null";
	}

	@Override
	public String buildResultMessage() {
		return " ";
	}

	@Override
	public String buildResultJson() {
		return " ";
	}

	public static NullResultMessage get() {
		return instance;
	}
}
