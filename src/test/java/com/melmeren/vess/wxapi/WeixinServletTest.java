/*
 * Drives the servlet end to end with signed requests built by WxTestSupport. The tests cover URL
 * verification, replies from the test filter to text and event messages, the notice for an expired
 * account, and a slow rule whose reply is sent as a customer message after the HTTP answer closes.
 * Each test writes its account and rules to the database and rebuilds the caches first.
 */
package com.melmeren.vess.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import weixin.standin.WxApiStandIn;

public class WeixinServletTest extends WxTestSupport {

	@Test
	public void urlCheckAnswersEchostrOnlyForARightSignatureOfABoundAccount() throws Exception {
		addAccount("url-acc", "app1", "secret1");
		assertEquals("echo123", call("GET", "url-acc", "tok-url-acc", null, "echo123").getContentAsString());
		// A wrong signature, an unknown uuid, and (below) an unbound account all get an empty
		// answer instead of the echostr.
		assertEquals("", call("GET", "url-acc", "wrong", null, "echo123").getContentAsString());
		assertEquals("", call("GET", "no-such-acc", "tok-no-such-acc", null, "echo123").getContentAsString());
		jdbc.update("UPDATE WX_ACCOUNT SET BINDED = FALSE WHERE UUID = 'url-acc'");
		// The cache is rebuilt so the servlet sees the changed BINDED value.
		cacheManager.rebuild("wxAccountInfo");
		assertEquals("", call("GET", "url-acc", "tok-url-acc", null, "echo123").getContentAsString());
	}

	@Test
	public void postedMessageGetsTheFilterReplyXml() throws Exception {
		addAccount("post-acc", "app1", "secret1");
		// The asserted replies show the rule's reply text joined by a colon to the message
		// content, or to "event" for the subscribe event.
		setRules(new Object[] {"r1", "1", "text", 1, null, "{\"reply\":\"hi\"}"},
				new Object[] {"r2", "1", "event", 2, null, "{\"reply\":\"welcome\"}"});
		MockHttpServletResponse resp = call("POST", "post-acc", "tok-post-acc", textXml("user1", "hello"), null);
		assertTrue(resp.getContentAsString(), resp.getContentAsString().startsWith(
				"<xml><ToUserName><![CDATA[user1]]></ToUserName><FromUserName><![CDATA[gh_1]]></FromUserName>"));
		assertTrue(resp.getContentAsString().endsWith(
				"<MsgType><![CDATA[text]]></MsgType><Content><![CDATA[hi:hello]]></Content></xml>"));
		String subscribe = "<xml><ToUserName>gh_1</ToUserName><FromUserName>user1</FromUserName>"
				+ "<CreateTime>1700000001</CreateTime><MsgType>event</MsgType><Event>subscribe</Event></xml>";
		assertTrue(call("POST", "post-acc", "tok-post-acc", subscribe, null).getContentAsString()
				.contains("<Content><![CDATA[welcome:event]]></Content>"));
	}

	@Test
	public void accountOutsideItsServicePeriodGetsTheNotice() throws Exception {
		addAccount("expired-acc", "app1", "secret1");
		setRules(new Object[] {"r1", "1", "text", 1, null, "{\"reply\":\"hi\"}"});
		// Setting the end to yesterday makes isAccountValid false while the account stays bound
		// and enabled.
		jdbc.update("UPDATE WX_ACCOUNT SET SERVICE_END_TIME = DATEADD(DAY, -1, CURRENT_TIMESTAMP) WHERE UUID = 'expired-acc'");
		cacheManager.rebuild("wxAccountInfo");
		String reply = call("POST", "expired-acc", "tok-expired-acc", textXml("user1", "hello"), null)
				.getContentAsString();
		assertTrue(reply, reply.contains("公众号服务未生效或已过期"));
	}

	@Test
	public void slowDispatchAnswersEmptyAndSendsTheReplyAsCustomerMessage() throws Exception {
		// The first standIn() call starts the local API server and sets the API addresses before
		// the account is added; the later call returns the same instance.
		standIn();
		addAccount("late-acc", "app2", "secret2");
		// The rule sleeps 4500 ms, which leads to the empty answer and the later customer message.
		setRules(new Object[] {"slow", "1", "text", 1, null, "{\"sleep\":4500,\"reply\":\"late\"}"});
		TextResultMessage sent = new TextResultMessage();
		sent.setToUserName("user3");
		sent.setContent("late:wait");
		// The sent message is recorded as the appId, a space, then the customer-message JSON.
		String customerMsg = "app2 " + sent.buildResultJson();
		WxApiStandIn api = standIn();
		// the answer is closed before the late reply goes out
		AtomicBoolean closedBeforeSent = new AtomicBoolean();
		MockHttpServletResponse resp = new MockHttpServletResponse() {
			@Override
			public PrintWriter getWriter() throws UnsupportedEncodingException {
				return new PrintWriter(super.getWriter()) {
					@Override
					public void close() {
						// Records at the moment the answer closes whether the customer message has
						// already arrived.
						closedBeforeSent.set(!api.getCustomerMessages().contains(customerMsg));
						super.close();
					}
				};
			}
		};
		call("POST", "late-acc", "tok-late-acc", textXml("user3", "wait"), null, resp);
		// The HTTP answer is a single space rather than reply XML.
		assertEquals(" ", resp.getContentAsString());
		assertTrue(closedBeforeSent.get());
		assertTrue(api.getCustomerMessages().contains(customerMsg));
	}
}
