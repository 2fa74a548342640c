package com.melmeren.vess.wxapi.testfilter;

import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchFilter;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchRule;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchSession;
import com.melmeren.vess.wxapi.common.dispatch.IDispatcher;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.msg.TextMessage;
import com.melmeren.vess.wxapi.common.vo.result.ReDefineResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * A filter plug-in for the tests, steered by its rule's config: "match" (only that text),
 * "sleep" (ms), "redefine" (passes on a new text message), "session" (starts a session on that
 * text), "reply" (answers "reply:content"). Without config it passes (null). In a session it
 * answers "session:content" and ends the session on "bye".
 */
@Component
public class TestFilter implements IDispatchFilter {

	@Override
	public ResultMessage dispatch(IDispatcher dispatcher, IDispatchRule rule, WxAccount account, Message msg,
			IDispatchSession session) {
		String content = msg instanceof TextMessage ? ((TextMessage) msg).getContent() : msg.getMsgType();
		if (session != null) {
			if ("bye".equals(content)) {
				dispatcher.endSession(session);
			}
			return TextResultMessage.buildFrom(msg, "session:" + content);
		}
		Map cfg = rule.getConfigMap();
		if (cfg == null || cfg.containsKey("match") && !content.equals(cfg.get("match"))) {
			return null;
		}
		try {
			if (cfg.containsKey("sleep")) {
				Thread.sleep(((Number) cfg.get("sleep")).longValue());
			}
			if (cfg.containsKey("redefine")) {
				return new ReDefineResultMessage(TextMessage.copyFrom(msg, (String) cfg.get("redefine")));
			}
			if (content.equals(cfg.get("session"))) {
				dispatcher.startSession(rule, account.getUuid(), msg.getFromUserName());
			}
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
		return TextResultMessage.buildFrom(msg, cfg.get("reply") + ":" + content);
	}
}
