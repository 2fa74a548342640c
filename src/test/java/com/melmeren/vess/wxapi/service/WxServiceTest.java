/*
 * Covers WxService calls to the WeChat API as served by a local HTTP server set up through the
 * support class. It tests access tokens, which are either kept on the account object or, with
 * sysSingleton off, shared through lock columns in WX_ACCOUNT. It also tests customer messages,
 * media upload and download, import of message media, users and groups, menus, QR codes, and
 * static scene allocation in WxManagerService, which needs QR creation to succeed. Tests that
 * change system properties, reflected fields or injected collaborators put them back in finally
 * blocks, because the beans are shared. Files are written under target/wx-test.
 */
package com.melmeren.vess.wxapi.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.WxTestSupport;
import com.melmeren.vess.wxapi.common.vo.msg.ImageMessage;
import com.melmeren.vess.wxapi.common.vo.resp.BaseResp;
import com.melmeren.vess.wxapi.common.vo.resp.GroupInfo;
import com.melmeren.vess.wxapi.common.vo.resp.MediaResp;
import com.melmeren.vess.wxapi.common.vo.resp.MenuInfo;
import com.melmeren.vess.wxapi.common.vo.resp.QRCodeResp;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;
import com.melmeren.vess.wxapi.util.WxMsgParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import weixin.standin.WxApiStandIn;

public class WxServiceTest extends WxTestSupport {

	@Autowired
	WxService wxService;

	@Autowired
	WxManagerService wxManagerService;

	WxAccount acc;

	File dir = new File("target/wx-test");

	@Before
	public void setUp() throws Exception {
		standIn();
		acc = addAccount("svc-acc", "app1", "secret1");
	}

	@Test
	public void singletonTokenIsKeptOnTheAccount() {
		String token = wxService.getAccessToken(acc);
		// A second call returns the same token, and the account object holds that token.
		assertEquals(token, wxService.getAccessToken(acc));
		assertEquals(token, acc.getAccessToken());
		WxAccount bad = addAccount("svc-bad", "app1", "wrong");
		try {
			wxService.getAccessToken(bad);
			fail();
		} catch (BizException expected) {
			// A wrong secret is refused with a BizException that names the app id and gives the
			// API's error code and text.
			assertEquals("获取(app1)AccessToken失败:40125:invalid appsecret", expected.getMessage());
		}
	}

	@Test
	public void expiredTokenIsRenewedOnceAndTheCallRetried() throws Exception {
		WxApiStandIn shortLived = new WxApiStandIn(0, 1, "app1:secret1:user1");
		String apiUrl = System.getProperty("wx.api.url");
		// The service is pointed at a separate server for this test only, through the wx.api.url
		// property.
		System.setProperty("wx.api.url", "http://127.0.0.1:" + shortLived.getPort());
		try {
			String token = wxService.getAccessToken(acc);
			// Setting the local expiry to Long.MAX_VALUE means any renewal seen below cannot come
			// from the local expiry time. The call still succeeds after the sleep, and the account
			// then holds a different token.
			acc.setAccessTokenExpiredIn(Long.MAX_VALUE);
			Thread.sleep(1100);
			assertFalse(wxService.getUserInfo(acc, "user1").isError());
			assertNotEquals(token, acc.getAccessToken());
		} finally {
			// The URL property is restored and the extra server stopped even if an assertion
			// fails.
			System.setProperty("wx.api.url", apiUrl);
			shortLived.stop();
		}
	}

	@Test
	public void sharedTokenTakesAndReleasesTheDatabaseLock() {
		// With sysSingleton off, tokens go through the WX_ACCOUNT row. The retry count and wait
		// are lowered through system properties so that the locked case gives up quickly.
		ReflectionTestUtils.setField(wxService, "sysSingleton", false);
		System.setProperty("MAX_RETRY_GET_ACCESS_TOKEN", "2");
		System.setProperty("ACCESS_TOKEN_RETRY_WAIT_MS", "10");
		try {
			String token = wxService.getAccessToken(acc);
			assertEquals(token, wxService.getAccessToken(acc));
			Map row = jdbc.queryForMap("SELECT ACCESS_TOKEN, TOKEN_LOCK_TIME FROM WX_ACCOUNT WHERE UUID = 'svc-acc'");
			assertEquals(token, row.get("ACCESS_TOKEN"));
			// After a fetch the token is stored in the row and the lock column is back to null.
			assertNull(row.get("TOKEN_LOCK_TIME"));
			assertFalse(wxService.getUserInfo(acc, "user1").isError());

			// A null token with a lock time of now means another holder has the lock. With 2
			// retries 10 ms apart, the call gives up with the timeout message.
			jdbc.update("UPDATE WX_ACCOUNT SET ACCESS_TOKEN = NULL, TOKEN_LOCK_TIME = CURRENT_TIMESTAMP WHERE UUID = 'svc-acc'");
			try {
				wxService.getAccessToken(acc);
				fail("another instance holds the lock");
			} catch (BizException expected) {
				assertEquals("获取AccessToken超时", expected.getMessage());
			}
			// A lock two minutes old is not honoured, so a fresh token is fetched, and it differs
			// from the earlier one.
			jdbc.update("UPDATE WX_ACCOUNT SET TOKEN_LOCK_TIME = DATEADD(MINUTE, -2, CURRENT_TIMESTAMP) WHERE UUID = 'svc-acc'");
			assertNotEquals(token, wxService.getAccessToken(acc));
		} finally {
			ReflectionTestUtils.setField(wxService, "sysSingleton", true);
			System.clearProperty("MAX_RETRY_GET_ACCESS_TOKEN");
			System.clearProperty("ACCESS_TOKEN_RETRY_WAIT_MS");
		}
	}

	@Test
	public void customerMessageReachesTheFollower() throws Exception {
		TextResultMessage msg = new TextResultMessage();
		msg.setToUserName("user2");
		msg.setContent("later");
		assertFalse(wxService.sendCustomerMsg(acc, msg.buildResultJson()).isError());
		// The server records each customer message as the app id, a space, and the JSON body.
		assertTrue(standIn().getCustomerMessages().contains("app1 " + msg.buildResultJson()));
		msg.setToUserName("stranger");
		// An unknown follower comes back as errcode 40003 in the response rather than as an
		// exception.
		assertEquals("40003", wxService.sendCustomerMsg(acc, msg.buildResultJson()).getErrCode());
	}

	@Test
	public void mediaIsUploadedAndDownloaded() throws Exception {
		File file = new File(dir, "up.jpg");
		dir.mkdirs();
		Files.write(file.toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
		MediaResp image = wxService.uploadImage(acc, file);
		assertEquals("image", image.getMediaType());
		assertEquals("voice", wxService.uploadVoice(acc, file).getMediaType());
		assertEquals("video", wxService.uploadVedio(acc, file).getMediaType());
		assertEquals("thumb", wxService.uploadThumb(acc, file).getMediaType());
		// The unknown media type "film" comes back as errcode 40004.
		assertEquals("40004", wxService.uploadMedia(acc, "film", file).getErrCode());

		// downloadMedia returns an array holding the content type, the file name (media id plus
		// ".jpg" here) and the written file. On error the third slot holds the BaseResp instead.
		Object[] got = wxService.downloadMedia(acc, image.getMediaId(), new File(dir, "down"), null);
		assertEquals("image/jpeg", got[0]);
		assertEquals(image.getMediaId() + ".jpg", got[1]);
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(((File) got[2]).toPath()));
		assertEquals("40007", ((BaseResp) wxService.downloadMedia(acc, "nope", dir, null)[2]).getErrCode());
	}

	@Test
	public void messageMediaIsImportedAndLogged() throws Exception {
		File file = new File(dir, "msg.png");
		dir.mkdirs();
		Files.write(file.toPath(), "png bytes".getBytes(StandardCharsets.UTF_8));
		String mediaId = wxService.uploadImage(acc, file).getMediaId();
		ImageMessage msg = (ImageMessage) WxMsgParser.parseMessage("<xml><ToUserName>gh_1</ToUserName><FromUserName>user1"
				+ "</FromUserName><CreateTime>1700000000</CreateTime><MsgType>image</MsgType><PicUrl>http://pic</PicUrl>"
				+ "<MediaId>" + mediaId + "</MediaId><MsgId>880001</MsgId></xml>");
		// The import returns a URL under upload/media/image made from the media id and ".png". The
		// row logged under the MsgId records that name, a size of 9 (the byte length of "png
		// bytes") and the message's PicUrl.
		assertEquals("http://localhost:8080/upload/media/image/" + mediaId + ".png", wxService.importMessageMedia(acc, msg));
		Map log = wxManagerService.queryMessageMediaFile("880001");
		assertEquals(mediaId + ".png " + 9L + " http://pic", log.get("FILE_NAME") + " " + log.get("FILE_SIZE") + " " + log.get("MEDIA_URL"));
		assertTrue(new File(log.get("FILE_PATH").toString(), mediaId + ".png").isFile());
		msg.setMediaId("gone");
		try {
			wxService.importMessageMedia(acc, msg);
			fail();
		} catch (BizException expected) {
			// A failed media fetch surfaces as a BizException carrying the errcode and errmsg.
			assertEquals("响应异常[40007]:invalid media_id", expected.getMessage());
		}
	}

	@Test
	public void usersAndGroupsAreManaged() {
		assertEquals("user user1", wxService.getUserInfo(acc, "user1").getUserNickName());
		assertEquals("40003", wxService.getUserInfo(acc, "stranger").getErrCode());
		// A null start lists every follower; passing "user1" lists only the followers after it.
		assertEquals(Arrays.asList("user1", "user2"), wxService.getUserList(acc, null).getUserOpenIdList());
		assertEquals(Arrays.asList("user2"), wxService.getUserList(acc, "user1").getUserOpenIdList());
		Integer id = wxService.createGroup(acc, "fans").getGroupId();
		assertFalse(wxService.updateGroup(acc, id, "friends").isError());
		assertFalse(wxService.changeUserGroup(acc, "user2", id).isError());
		assertEquals(id, wxService.getUserGroupId(acc, "user2").getGroupId());
		List<GroupInfo> groups = wxService.getGroupList(acc).getGroups();
		// The new group is last in the list, shows its new name, and has a count of 1 after user2
		// moved into it; GroupInfo compares equal to a plain map.
		assertEquals(Map.of("id", id, "name", "friends", "count", 1), groups.get(groups.size() - 1));
		// Moving a user to the unknown group 999 comes back as errcode 40050.
		assertEquals("40050", wxService.changeUserGroup(acc, "user1", 999).getErrCode());
	}

	@Test
	public void menusAreCreatedReadAndDeleted() {
		assertFalse(wxService.createMenus(acc, "{\"button\":[{\"type\":\"click\",\"name\":\"Today\",\"key\":\"K1\"}]}").isError());
		List<MenuInfo> menus = wxService.getMenus(acc).getMenus();
		// Each MenuInfo is read as a map of button fields.
		assertEquals("K1", menus.get(0).get("key"));
		menus.add(new MenuInfo(MapUtils.makeMap("type", "view", "name", "Site", "url", "http://site")));
		// createMenus also takes the list of MenuInfo, and this second call leaves both buttons in
		// the menu.
		assertFalse(wxService.createMenus(acc, menus).isError());
		assertEquals("http://site", wxService.getMenus(acc).getMenus().get(1).get("url"));
		assertFalse(wxService.deleteMenus(acc).isError());
		// After deletion, reading the menu comes back as errcode 46003.
		assertEquals("46003", wxService.getMenus(acc).getErrCode());
	}

	@Test
	public void qrCodesAreCreatedAndTheirImagesDownloaded() {
		QRCodeResp temp = wxService.createTempQRCode(acc, 7);
		// A temporary code carries 604800 seconds (7 × 24 × 3600, seven days); a static code
		// carries no expiry.
		assertEquals(Integer.valueOf(604800), temp.getExpireSeconds());
		QRCodeResp fixed = wxService.createStaticQRCode(acc, 8);
		assertNull(fixed.getExpireSeconds());
		// Scene 100001 is refused for a static code with errcode 40053.
		assertEquals("40053", wxService.createStaticQRCode(acc, 100001).getErrCode());
		// The image URL is wx.mp.url, then /cgi-bin/showqrcode?ticket=, then the ticket.
		assertEquals(System.getProperty("wx.mp.url") + "/cgi-bin/showqrcode?ticket=" + fixed.getTicket(),
				wxService.getQRCodeUrl(fixed.getTicket()));
		assertTrue(wxService.downloadQRCode(fixed.getTicket(), dir, "qr.png"));
		assertTrue(new File(dir, "qr.png").length() > 0);
		// An unknown ticket makes the download report false.
		assertFalse(wxService.downloadQRCode("unknown", dir, null));
	}

	@Test
	public void staticSceneGetsAPermanentQrCode() {
		jdbc.update("DELETE FROM WX_SCENE_CFG");
		// In an empty table the first allocation gets scene 1 and IS_NEW true. Asking again with
		// the same tag and reference returns that row with IS_NEW false, and a null reference gets
		// the next id, 2.
		Map scene = wxManagerService.queryOrCreateStaticSceneByTag("svc-acc", "shop", "s1");
		assertEquals(Boolean.TRUE, scene.get("IS_NEW"));
		assertEquals(1, scene.get("SCENE_ID"));
		assertEquals(wxService.getQRCodeUrl((String) scene.get("TICKET")), scene.get("QR_CODE_URL"));
		assertEquals(Boolean.FALSE, wxManagerService.queryOrCreateStaticSceneByTag("svc-acc", "shop", "s1").get("IS_NEW"));
		assertEquals(2, wxManagerService.queryOrCreateStaticSceneByTag("svc-acc", "shop", null).get("SCENE_ID"));

		// This account's wrong secret means no token can be fetched, so QR creation fails and no
		// scene row may be left for it.
		addAccount("svc-refused", "app1", "wrong");
		try {
			wxManagerService.queryOrCreateStaticSceneByTag("svc-refused", "shop", "s1");
			fail();
		} catch (BizException expected) {
			assertNull(jdbc.queryForObject("SELECT MAX(SCENE_ID) FROM WX_SCENE_CFG WHERE ACCOUNT_UUID = 'svc-refused'", Integer.class));
		}
		// a request that fails with a runtime exception leaves no scene either
		WxManagerService target = AopTestUtils.getTargetObject(wxManagerService);
		// A WxService subclass replaces the collaborator on the unwrapped bean. Its runtime
		// exception must still reach the caller as a BizException, with no row saved for s2.
		target.wxService = new WxService() {
			@Override
			public QRCodeResp createStaticQRCode(WxAccount wxAccount, int sceneId) {
				throw new IllegalStateException("connection reset");
			}
		};
		try {
			wxManagerService.queryOrCreateStaticSceneByTag("svc-acc", "shop", "s2");
			fail();
		} catch (BizException expected) {
			assertNull(wxManagerService.querySceneCfgByTag("svc-acc", "shop", "s2"));
		} finally {
			target.wxService = wxService;
		}
	}

	@Test
	public void sceneIdsRunOutAtOneHundredThousand() {
		jdbc.update("DELETE FROM WX_SCENE_CFG");
		// H2's SYSTEM_RANGE fills ids 1 to 100000 except 77, so 77 is the only free id. The next
		// allocation takes that gap, and the one after it fails as full.
		jdbc.update("INSERT INTO WX_SCENE_CFG (ACCOUNT_UUID, SCENE_ID, FUNC_TAG, REF_ID) "
				+ "SELECT 'svc-acc', X, 'bulk', X FROM SYSTEM_RANGE(1, 100000) WHERE X <> 77");
		assertEquals(77, wxManagerService.queryOrCreateStaticSceneByTag("svc-acc", "shop", "late").get("SCENE_ID"));
		try {
			wxManagerService.queryOrCreateStaticSceneByTag("svc-acc", "shop", "full");
			fail();
		} catch (BizException expected) {
			assertEquals("场景数已满，无法生成新的场景", expected.getMessage());
		}
		// Deletes the bulk rows once the checks pass.
		jdbc.update("DELETE FROM WX_SCENE_CFG");
	}
}
