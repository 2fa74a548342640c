/*
 * Wraps a list of result messages and renders only the first one, returning a single space when
 * the list is empty. The other entries are reachable only through the accessors.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds several result messages; only the first one is built into the reply.
 * */
public class MultiResultMessage extends ResultMessage {

	private static final long serialVersionUID = 2359098090293934970L;

	/**
	 * getResultMessageList hands out this same list, so changes made through it show up here.
	 */
	List<ResultMessage> msgList = new ArrayList<ResultMessage>();

	public MultiResultMessage() {
		this.msgType = "multiple";
	}

	public MultiResultMessage(ResultMessage msg) {
		this.msgType = "multiple";
		msgList.add(msg);
	}

	@Override
	public String buildResultMessage() {
		if (msgList.size() > 0)
			return msgList.get(0).buildResultMessage();
		else
			return " ";
	}

	@Override
	public String buildResultJson() {
		if (msgList.size() > 0)
			return msgList.get(0).buildResultJson();
		else
			return " ";
	}

	public void addResultMessage(ResultMessage msg) {
		this.msgList.add(msg);
	}

	public void addResultMessage(int i, ResultMessage msg) {
		// Inserting shifts later entries, and inserting at 0 changes which message gets built. An
		// index above size() throws IndexOutOfBoundsException.
		this.msgList.add(i, msg);
	}

	public ResultMessage getResultMessage(int i) {
		return this.msgList.get(i);
	}

	public boolean isEmpty() {
		return this.msgList.isEmpty();
	}

	public void clear() {
		this.msgList.clear();
	}

	public int size() {
		return this.msgList.size();
	}

	public List<ResultMessage> getResultMessageList() {
		return this.msgList;
	}
}
