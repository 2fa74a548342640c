/*
 * Drives WxMsgDispatcher through the test filter plug-in, using rules loaded by setRules. Each
 * reply comes back as the rule's reply text, a colon, and the message content, so the output shows
 * which rule answered. The tests cover the order in which rules are tried, filtering by message
 * type and by the account's function tag, and redefine results that are dispatched again as a new
 * message. They also check that a per-user session captures later messages until it ends or
 * expires, and that cache refresh, remove and rebuild on wxMsgDispatchRule change routing straight
 * away.
 */
package com.melmeren.vess.wxapi.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.WxTestSupport;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;
import com.melmeren.vess.wxapi.dispatch.DispatchRule;
import com.melmeren.vess.wxapi.util.WxMsgParser;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class WxMsgDispatcherTest extends WxTestSupport {

	@Autowired
	WxMsgDispatcher dispatcher;

	WxAccount plain;

	@Before
	public void setUp() {
		plain = addAccount("disp-plain", "app1", "secret1");
	}

	private String reply(WxAccount acc, String xml) {
		ResultMessage result = dispatcher.dispatchMsg(acc, WxMsgParser.parseMessage(xml));
		// Text results are compared by their content, and any other kind of result by its message
		// type.
		return result instanceof TextResultMessage ? ((TextResultMessage) result).getContent() : result.getMsgType();
	}

	private String reply(String from, String text) {
		return reply(plain, textXml(from, text));
	}

	@Test
	public void packsRouteInOrderByTypeAndFunctionTag() {
		// Each array gives the rule id, a second value ("0", "1" or "-1"), the accepted message
		// types joined by "|" (null for any type), the order number, the required function tag
		// (null for none), and the filter's JSON config. The "passer" rule has no config, so the
		// filter returns null and the rule is passed over.
		setRules(new Object[] {"pre", "0", "text", 1, null, "{\"match\":\"pre\",\"reply\":\"pre\"}"},
				new Object[] {"passer", "1", null, 0, null, null},
				new Object[] {"vip", "1", "text", 1, "vip", "{\"reply\":\"vip\"}"},
				new Object[] {"normal", "1", "text", 2, null, "{\"match\":\"plain\",\"reply\":\"normal\"}"},
				new Object[] {"media", "1", "image|voice", 3, null, "{\"reply\":\"media\"}"},
				new Object[] {"badcfg", "1", null, 0, null, "not json"},
				new Object[] {"post", "-1", null, 1, null, "{\"reply\":\"post\"}"});
		assertEquals("pre:pre", reply("user1", "pre"));
		assertEquals("normal:plain", reply("user1", "plain"));
		// "other" matches none of the "0" or "1" rules that plain can reach, so the "-1" rule
		// answers.
		assertEquals("post:other", reply("user1", "other"));
		// An image message skips every text-only rule and reaches the rule that lists image|voice.
		assertEquals("media:image", reply(plain, "<xml><ToUserName>gh_1</ToUserName><FromUserName>user1</FromUserName>"
				+ "<CreateTime>1700000000</CreateTime><MsgType>image</MsgType><MsgId>7</MsgId></xml>"));
		WxAccount vip = addAccount("disp-vip", "app1", "secret1", "vip");
		// Only an account tagged vip reaches the vip rule, which has no match key and so answers
		// any text.
		assertEquals("vip:other", reply(vip, textXml("user1", "other")));
	}

	@Test
	public void redefinedMessageGoesOnAsTheNewMessage() {
		setRules(new Object[] {"alias", "0", "text", 1, null, "{\"match\":\"hi\",\"redefine\":\"plain\"}"},
				new Object[] {"normal", "1", "text", 1, null, "{\"match\":\"plain\",\"reply\":\"normal\"}"});
		// The alias rule swaps "hi" for a new text message "plain", which the normal rule then
		// matches, so the content in the reply is the new text.
		assertEquals("normal:plain", reply("user1", "hi"));
		// No rule answers "unmatched", and the helper then yields the string "null".
		assertEquals("null", reply("user1", "unmatched"));
	}

	@Test
	public void sessionTakesTheUsersNextMessagesUntilItEnds() {
		setRules(new Object[] {"sess", "1", "text", 1, null, "{\"session\":\"start\",\"match\":\"start\",\"reply\":\"ok\"}"},
				new Object[] {"post", "-1", null, 1, null, "{\"reply\":\"post\"}"});
		assertEquals("ok:start", reply("user1", "start"));
		// Once user1 has started a session, the session rule answers user1's next text even though
		// it no longer matches "start". user2, who has no session, falls through to the post rule.
		assertEquals("session:abc", reply("user1", "abc"));
		assertEquals("post:abc", reply("user2", "abc"));
		// "bye" is still answered inside the session, and the filter then ends the session, so the
		// next "abc" from user1 reaches the post rule.
		assertEquals("session:bye", reply("user1", "bye"));
		assertEquals("post:abc", reply("user1", "abc"));
		// an expired session takes no more messages and is dropped
		assertEquals("ok:start", reply("user1", "start"));
		// Sessions are keyed as user, "@", account UUID. Moving the expiry into the past makes the
		// next message bypass the session, and the session is then removed from the map.
		dispatcher.sessionMap.get("user1@disp-plain").setExpiredTime(System.currentTimeMillis() - 1);
		assertEquals("post:abc", reply("user1", "abc"));
		assertFalse(dispatcher.sessionMap.containsKey("user1@disp-plain"));
	}

	/**
	 * Builds a rule for account "1" with the test filter and a fixed reply, so it can be passed
	 * straight to the cache without a database row.
	 */
	private static DispatchRule rule(String id, int orderNo, boolean disabled, String reply) {
		DispatchRule rule = new DispatchRule();
		rule.setId(id);
		rule.setAccountUuid("1");
		rule.setOrderNo(orderNo);
		rule.setDisabled(disabled);
		rule.setFilterClass(FILTER);
		rule.setFilterConfig("{\"reply\":\"" + reply + "\"}");
		return rule;
	}

	@Test
	public void cacheChangesUpdateThePacks() {
		setRules(new Object[] {"a", "1", null, 1, null, "{\"reply\":\"A\"}"});
		assertEquals("A:x", reply("user1", "x"));
		// Rule b, with order 0, answers ahead of rule a, which has order 1.
		cacheManager.refresh("wxMsgDispatchRule", rule("b", 0, false, "B"));
		assertEquals("B:x", reply("user1", "x"));
		// Refreshing b as disabled takes it out of routing, so a answers again.
		cacheManager.refresh("wxMsgDispatchRule", rule("b", 0, true, "B"));
		assertEquals("A:x", reply("user1", "x"));
		cacheManager.refresh("wxMsgDispatchRule", rule("a", 1, false, "A2"));
		assertEquals("A2:x", reply("user1", "x"));
		// With a removed and b disabled, no enabled rule is left and the result reads "null".
		cacheManager.remove("wxMsgDispatchRule", "a");
		assertEquals("null", reply("user1", "x"));
		jdbc.update("INSERT INTO WX_DISPATCH_RULE (ID, ACCOUNT_UUID, FILTER_CLASS, FILTER_CONFIG) VALUES "
				+ "('c', '1', ?, '{\"reply\":\"C\"}')", FILTER);
		// Rebuild reloads from the table and so picks up row c, which was written there directly.
		cacheManager.rebuild("wxMsgDispatchRule");
		assertEquals("C:x", reply("user1", "x"));
	}
}
