/*
 * Tests WxResultMsgParser together with the reply message types. Each of six reply types must
 * build XML that parses back to identical XML, and must build customer-message JSON equal to a
 * fixed expectation. Parsing a reply against a received message must readdress it to that
 * message's sender and fill in ${openId}. Malformed reply XML must raise BizException with one
 * fixed message. everyParsedType builds a fresh, filled-in message of each type on every call, so
 * tests can change or index the list freely.
 */
package com.melmeren.vess.wxapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.melmeren.cube.common.exception.BizException;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.msg.TextMessage;
import com.melmeren.vess.wxapi.common.vo.result.DKFResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ImageResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ItemArticle;
import com.melmeren.vess.wxapi.common.vo.result.MultiResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.MusicResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.NewsResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.NullResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.VideoResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.VoiceResultMessage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WxResultMsgParserTest {

	/**
	 * The generic return lets a caller create a typed message, address it and keep its type in one
	 * expression, as everyParsedType does for each reply.
	 */
	private static <T extends ResultMessage> T addressed(T msg) {
		msg.setToUserName("user1");
		msg.setFromUserName("gh_1");
		return msg;
	}

	private static List<ResultMessage> everyParsedType() {
		TextResultMessage text = addressed(new TextResultMessage());
		// The content mixes XML markup characters with the CDATA end marker "]]>", so the XML
		// round trip passes only if building and parsing carry them through unchanged.
		text.setContent("a <b> & ]]> c");
		ImageResultMessage image = addressed(new ImageResultMessage());
		image.setMediaId("img1");
		VoiceResultMessage voice = addressed(new VoiceResultMessage());
		voice.setMediaId("voice1");
		VideoResultMessage video = addressed(new VideoResultMessage());
		video.setMediaId("video1");
		video.setTitle("t");
		video.setDescription("d");
		MusicResultMessage music = addressed(new MusicResultMessage());
		music.setTitle("song");
		music.setDescription("d");
		music.setMusicUrl("http://m/1");
		music.setHqMusicUrl("http://m/1hq");
		music.setThumbMediaId("thumb1");
		NewsResultMessage news = addressed(new NewsResultMessage());
		ItemArticle a1 = new ItemArticle();
		a1.setTitle("one");
		// The ${openId} placeholder stays literal in built XML and JSON; only
		// repliesToAReceivedMessageGoBackToItsSender expects it replaced, with the sender's
		// openid.
		a1.setUrl("http://n/1?u=${openId}");
		ItemArticle a2 = new ItemArticle();
		a2.setTitle("two");
		a2.setPicUrl("http://p/2");
		news.setArticleItems(Arrays.asList(a1, a2));
		// The count matches the two articles; badReplyXmlIsRefused raises it to 3 in the XML to
		// cause a mismatch.
		news.setCount(2);
		// The order is relied on: index 0 is the text reply, index 5 the news reply, and the
		// expected JSON array in everyReplyTypeBuildsCustomerMessageJson follows the same order.
		return Arrays.asList(text, image, voice, video, music, news);
	}

	@Test
	public void everyReplyTypeBuildsXmlThatParsesBackTheSame() {
		for (ResultMessage msg : everyParsedType()) {
			String xml = msg.buildResultMessage();
			// Built strings are compared, so any field that parsing drops or alters makes the
			// rebuilt XML differ.
			assertEquals(xml, WxResultMsgParser.parseResultMessage(xml).buildResultMessage());
		}
		// The transfer reply is only built, not parsed; its CreateTime is never set here and is
		// expected to appear as 0.
		assertEquals("<xml><ToUserName><![CDATA[user1]]></ToUserName><FromUserName><![CDATA[gh_1]]></FromUserName>"
				+ "<CreateTime>0</CreateTime><MsgType><![CDATA[transfer_customer_service]]></MsgType></xml>",
				addressed(new DKFResultMessage()).buildResultMessage());
		// Blank input must give the shared NullResultMessage instance itself, so identity is
		// checked, not equality.
		assertSame(NullResultMessage.get(), WxResultMsgParser.parseResultMessage(" "));
	}

	@Test
	public void everyReplyTypeBuildsCustomerMessageJson() {
		String[] expected = {
			"{\"msgtype\":\"text\",\"text\":{\"content\":\"a <b> & ]]> c\"},\"touser\":\"user1\"}",
			"{\"image\":{\"media_id\":\"img1\"},\"msgtype\":\"image\",\"touser\":\"user1\"}",
			"{\"msgtype\":\"voice\",\"touser\":\"user1\",\"voice\":{\"media_id\":\"voice1\"}}",
			"{\"msgtype\":\"video\",\"touser\":\"user1\",\"video\":{\"description\":\"d\",\"media_id\":\"video1\",\"title\":\"t\"}}",
			"{\"msgtype\":\"music\",\"music\":{\"description\":\"d\",\"hqmusicurl\":\"http://m/1hq\",\"musicurl\":\"http://m/1\","
					+ "\"thumb_media_id\":\"thumb1\",\"title\":\"song\"},\"touser\":\"user1\"}",
			"{\"msgtype\":\"news\",\"news\":{\"articles\":[{\"title\":\"one\",\"url\":\"http://n/1?u=${openId}\"},"
					+ "{\"picurl\":\"http://p/2\",\"title\":\"two\"}]},\"touser\":\"user1\"}"};
		List<ResultMessage> msgs = everyParsedType();
		for (int i = 0; i < expected.length; i++) {
			// Parsed JSON objects are compared, so key order in buildResultJson output doesn't
			// matter, but unset fields such as the first article's picurl must be left out.
			assertEquals(JSON.parseObject(expected[i]), JSON.parseObject(msgs.get(i).buildResultJson()));
		}
		// A MultiResultMessage holding one message must give exactly that message's JSON.
		assertEquals(msgs.get(0).buildResultJson(), new MultiResultMessage(msgs.get(0)).buildResultJson());
	}

	@Test
	public void repliesToAReceivedMessageGoBackToItsSender() {
		TextMessage src = new TextMessage();
		src.setFromUserName("user9");
		src.setToUserName("gh_9");
		NewsResultMessage news = (NewsResultMessage) WxResultMsgParser.parseResponseResultMessage(
				everyParsedType().get(5).buildResultMessage(), src);
		assertEquals("user9", news.getToUserName());
		assertEquals("gh_9", news.getFromUserName());
		// ${openId} becomes src's FromUserName, user9, while the URL's other text is kept.
		assertEquals("http://n/1?u=user9", news.getArticleItems().get(0).getUrl());
		NewsResultMessage single = WxResultMsgParser.buildSingleNewsResultMessage("t", "d", "p", "http://x/${openId}", src);
		assertEquals("http://x/user9", single.getArticleItems().get(0).getUrl());
		assertTrue(single.buildResultMessage().contains("<ArticleCount>1</ArticleCount>"));
		Message text = WxResultMsgParser.buildTextResultMessage("hi", src);
		assertEquals("user9", text.getToUserName());
	}

	@Test
	public void badReplyXmlIsRefused() {
		String news = everyParsedType().get(5).buildResultMessage();
		// Three failures: ArticleCount 3 against two items, every "news" turned into the unknown
		// type "letter", and an unclosed root element.
		for (String xml : new String[] {news.replace("<ArticleCount>2", "<ArticleCount>3"),
				news.replace("news", "letter"), "<xml>"}) {
			try {
				WxResultMsgParser.parseResultMessage(xml);
				fail(xml);
			} catch (BizException expected) {
				// All three cases give the same message, so this test can't tell their causes
				// apart.
				assertEquals("响应消息解析异常！", expected.getMessage());
			}
		}
	}
}
