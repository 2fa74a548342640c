/*
 * Exercises WxManagerService against the test database. It covers reply-message definitions
 * written through WxMsgService, an account's subscribe and unmatch replies, message logs and
 * counters, function keyword save, switch and delete with validation, and scene configuration.
 * setUp adds account mgr-acc and empties the keyword and scene tables, so each test starts from
 * known rows. Refusals are checked by their exact BizException message. One test swaps the
 * service's DAO for a JDK proxy that deletes rows in the middle of a save.
 */
package com.melmeren.vess.wxapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.server.dao.IDao;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.WxTestSupport;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;
import com.melmeren.vess.wxapi.util.WxMsgParser;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;

public class WxManagerServiceTest extends WxTestSupport {

	@Autowired
	WxManagerService service;

	@Autowired
	WxMsgService wxMsgService;

	WxAccount acc;

	@Before
	public void setUp() {
		acc = addAccount("mgr-acc", "app1", "secret1");
		jdbc.update("DELETE FROM WX_FUNC_KEYWORD");
		jdbc.update("DELETE FROM WX_SCENE_CFG");
	}

	/**
	 * Runs call and requires a BizException whose message equals the given text exactly. A normal
	 * return fails the test, and any other exception type propagates out unchanged.
	 */
	private static void assertRefused(String message, Runnable call) {
		try {
			call.run();
			fail("no BizException: " + message);
		} catch (BizException expected) {
			assertEquals(message, expected.getMessage());
		}
	}

	@Test
	public void replyMessageDefinitionIsWrittenAndReadBack() {
		TextResultMessage msg = new TextResultMessage();
		msg.setContent("欢迎");
		wxMsgService.insertResultMessage(acc, msg, "welcome");
		// The definition is looked up by the msgId that insertResultMessage left on msg.
		Map def = service.queryResultMsgDefById(msg.getMsgId());
		assertEquals("welcome", def.get("MSG_DESC"));
		// The resource URL is the upload base, then message/, then the message id with ".html".
		assertEquals("http://localhost:8080/upload/message/" + msg.getMsgId() + ".html", def.get("RESOURCE_URL"));
		String xml = msg.buildResultMessage();
		assertEquals(xml, service.queryResultMsgXmlById(msg.getMsgId()));
		msg.setContent("again");
		// A second insert under the same msgId is refused, and the check after it shows the stored
		// XML still holds the first content rather than "again".
		assertRefused("当前ID的回复消息已存在，请确认后重试", () -> wxMsgService.insertResultMessage(acc, msg, "again"));
		assertEquals(xml, service.queryResultMsgXmlById(msg.getMsgId()));
	}

	@Test
	public void accountRepliesAndAccountsAreQueried() {
		TextResultMessage hello = new TextResultMessage();
		TextResultMessage sorry = new TextResultMessage();
		wxMsgService.insertResultMessage(acc, hello, "hello");
		wxMsgService.insertResultMessage(acc, sorry, "sorry");
		// Points the account's subscribe and unmatch columns at the two inserted messages, which
		// the two queries below then resolve to their descriptions.
		jdbc.update("UPDATE WX_ACCOUNT SET SUBSCRIBE_MSG_UUID = ?, UNMATCH_MSG_UUID = ? WHERE UUID = 'mgr-acc'",
				hello.getMsgId(), sorry.getMsgId());
		assertEquals("hello", service.querySubscribeResp(acc).get("MSG_DESC"));
		assertEquals("sorry", service.queryUnMatchResp(acc).get("MSG_DESC"));
		assertEquals("app1", service.queryAccountByUuid("mgr-acc").getAppId());
		assertTrue(service.queryAccounts(new HashMap()).stream().anyMatch(a -> a.getUuid().equals("mgr-acc")));
	}

	@Test
	public void messageLogAndStatisticsAreKept() {
		Message msg = WxMsgParser.parseMessage(textXml("user1", "log me"));
		service.insertMessageLog(acc, msg, null);
		service.updateSubscribeStats(acc);
		// Two subscribes and one unsubscribe are counted; the single log insert above accounts for
		// MSG_COUNT being 1.
		service.updateSubscribeStats(acc);
		service.updateUnSubscribeStats(acc);
		Map log = jdbc.queryForMap("SELECT * FROM WX_MSG_LOG WHERE ACCOUNT_UUID = 'mgr-acc'");
		assertEquals("user1", log.get("FROM_USER"));
		// MSG_INFO stores the message's toString form.
		assertTrue(log.get("MSG_INFO").toString().startsWith("TextMessage [content=log me"));
		assertEquals(Map.of("MSG_COUNT", 1, "SUBSCRIBE_COUNT", 2, "UNSUBSCRIBE_COUNT", 1), jdbc.queryForMap(
				"SELECT MSG_COUNT, SUBSCRIBE_COUNT, UNSUBSCRIBE_COUNT FROM WX_ACCOUNT WHERE UUID = 'mgr-acc'"));
	}

	@Test
	public void functionKeywordsAreSavedUpdatedSwitchedAndDeleted() {
		// Keywords are told apart by account, tag and the third argument. A keyword saved with "1"
		// and one saved with null get different ids, and saving again with the same three values
		// updates the row in place and returns the same id, including when the third argument is
		// null.
		String id = service.saveOrUpdateFuncKeyword("mgr-acc", "shop", "1", "buy", "Buy", null, "d", false);
		String nullId = service.saveOrUpdateFuncKeyword("mgr-acc", "shop", null, "browse", "Browse", null, "d", false);
		assertNotEquals(id, nullId);
		assertEquals(id, service.saveOrUpdateFuncKeyword("mgr-acc", "shop", "1", "purchase", "Buy", null, "d", false));
		assertEquals(nullId, service.saveOrUpdateFuncKeyword("mgr-acc", "shop", null, "look", "Browse", null, "d", false));
		assertEquals("purchase", service.queryFuncKeywordById(id).get("KEYWORD"));
		assertEquals(2, service.queryFuncKeywordsByTag("mgr-acc", "shop").size());
		// Passing true disables the null-keyed keyword. The "valid" queries then skip it, while
		// queryFuncKeywordByTag still returns it.
		assertTrue(service.updateFuncKeywordStatus("mgr-acc", "shop", null, true));
		assertEquals(1, service.queryValidFuncKeywordByUuid("mgr-acc").size());
		assertEquals(1, service.queryValidFuncKeywordsByTag("mgr-acc", "shop").size());
		assertNull(service.queryValidFuncKeywordByTag("mgr-acc", "shop", null));
		assertEquals("purchase", service.queryValidFuncKeywordByTag("mgr-acc", "shop", "1").get("KEYWORD"));
		assertEquals("look", service.queryFuncKeywordByTag("mgr-acc", "shop", null).get("KEYWORD"));
		// Deletion returns the number of rows removed. Deleting the null-keyed keyword leaves the
		// keyword keyed "1" in place.
		assertEquals(1, service.deleteFuncKeyword("mgr-acc", "shop", null));
		assertEquals(id, service.queryFuncKeywordByTag("mgr-acc", "shop", "1").get("ID"));
		assertEquals(1, service.deleteFuncKeyword("mgr-acc", "shop", "1"));
		assertTrue(service.queryFuncKeywordsByTag("mgr-acc", "shop").isEmpty());
	}

	@Test
	public void badKeywordsAreRefused() {
		// An empty UUID, a blank tag (a single space is enough), an empty keyword and a null title
		// are each refused with their own message.
		assertRefused("无效的参数，UUID不能为空，请更改！", () -> service.saveOrUpdateFuncKeyword("", "t", "1", "k", "T", null, null, false));
		assertRefused("无效的参数，功能标识不能为空，请更改！", () -> service.deleteFuncKeyword("mgr-acc", " ", "1"));
		assertRefused("无效的参数，关键词不能为空，请更改！", () -> service.saveOrUpdateFuncKeyword("mgr-acc", "t", "1", "", "T", null, null, false));
		assertRefused("无效的参数，消息标题不能为空，请更改！", () -> service.saveOrUpdateFuncKeyword("mgr-acc", "t", "1", "k", null, null, null, false));
		service.saveOrUpdateFuncKeyword("mgr-acc", "t", "1", "k", "T", null, null, false);
		// The same keyword text under a different third argument within the same tag is refused as
		// a duplicate.
		assertRefused("关键词已存在，请重新指定！", () -> service.saveOrUpdateFuncKeyword("mgr-acc", "t", "2", "k", "T", null, null, false));

		// the keyword goes between the service's lookup and its update
		WxManagerService target = AopTestUtils.getTargetObject(service);
		IDao dao = target.baseDao;
		// The proxy forwards every DAO call but deletes all keywords just before any "update". The
		// row found by the lookup is therefore gone when the update runs, and the save is refused
		// with the database-failure message.
		target.baseDao = (IDao) Proxy.newProxyInstance(IDao.class.getClassLoader(), new Class[] {IDao.class}, (p, m, args) -> {
			if (m.getName().equals("update")) {
				jdbc.update("DELETE FROM WX_FUNC_KEYWORD");
			}
			return m.invoke(dao, args);
		});
		try {
			assertRefused("保存失败，发生数据库操作异常", () -> service.saveOrUpdateFuncKeyword("mgr-acc", "t", "1", "k", "T", null, null, false));
		} finally {
			// Restoring the original DAO in finally keeps the shared bean usable by other tests.
			target.baseDao = dao;
		}
	}

	@Test
	public void scenesAreQueriedSwitchedGivenMessagesAndDeleted() {
		// Scene 5 is inserted directly for the tag "event" and reference "e1".
		jdbc.update("INSERT INTO WX_SCENE_CFG (ACCOUNT_UUID, SCENE_ID, FUNC_TAG, REF_ID) VALUES ('mgr-acc', 5, 'event', 'e1')");
		assertEquals(5, service.querySceneCfgByTag("mgr-acc", "event", "e1").get("SCENE_ID"));
		// Disabling by tag and reference shows up in the lookup by scene id as DISABLED true.
		assertTrue(service.updateSceneCfgStatus("mgr-acc", "event", "e1", true));
		assertTrue(service.setSceneTextMessage("mgr-acc", 5, "hello", "http://t"));
		assertEquals(Boolean.TRUE, service.querySceneCfgBySceneId("mgr-acc", 5).get("DISABLED"));
		assertEquals("hello", service.querySceneCfgBySceneId("mgr-acc", 5).get("MSG_CONTENT"));
		// Switching to a news message sets the type and title and leaves MSG_CONTENT null.
		assertTrue(service.setSceneNewsMessage("mgr-acc", 5, "title", "http://img", "desc", "http://t"));
		Map news = service.querySceneCfgBySceneId("mgr-acc", 5);
		assertEquals("news title null", news.get("MSG_TYPE") + " " + news.get("MSG_TITLE") + " " + news.get("MSG_CONTENT"));
		// Scene 6 has no row, so setting its text reports false instead of creating a row.
		assertFalse(service.setSceneTextMessage("mgr-acc", 6, "none", null));
		assertEquals(1, service.deleteSceneCfgByTag("mgr-acc", "event", "e1"));
		assertNull(service.querySceneCfgBySceneId("mgr-acc", 5));
		// Scene id 0 is refused, so ids must be positive.
		assertRefused("无效的场景ID，场景ID必须为大于0的整数！", () -> service.querySceneCfgBySceneId("mgr-acc", 0));
		assertRefused("无效的参数，UUID不能为空，请更改！", () -> service.querySceneCfgByTag(null, "event", "e1"));
	}
}
