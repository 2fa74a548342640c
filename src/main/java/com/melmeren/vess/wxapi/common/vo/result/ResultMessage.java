package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.vess.wxapi.common.vo.msg.Message;

/**
 * Base of every reply: buildResultMessage gives the passive reply XML, buildResultJson the
 * customer-message JSON.
 */
public abstract class ResultMessage extends Message {

	private static final long serialVersionUID = 1L;

	public abstract String buildResultMessage();

	public abstract String buildResultJson();

	/**
	 * Wraps text in the tag, inside CDATA when cdata is true; a null text gives an empty tag.
	 */
	protected String wrapperContent(String tag, String text, boolean cdata) {
		String content = text == null ? "" : text;
		if (cdata) {
			content = "<![CDATA[" + content.replace("]]>", "]]]]><![CDATA[>") + "]]>";
		}
		return "<" + tag + ">" + content + "</" + tag + ">";
	}

	protected String wrapperXmlContent(String content) {
		return wrapperContent("xml", content, false);
	}
}
