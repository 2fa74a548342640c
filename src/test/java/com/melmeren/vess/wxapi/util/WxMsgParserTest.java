/*
 * Feeds WxMsgParser.parseMessage hand-built XML that shares one header (to gh_1 in CDATA, from
 * user1, create time 1700000000). It checks that each ordinary message type and each event type
 * becomes its own class with its fields copied. Events carry no MsgId in the XML, and their parsed
 * id is checked against an MD5 of sender and create time. An unknown type, a missing id, an
 * unknown event and a DOCTYPE declaration are all refused with one and the same BizException
 * message.
 */
package com.melmeren.vess.wxapi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.DigestUtils;
import com.melmeren.vess.wxapi.common.vo.msg.ImageMessage;
import com.melmeren.vess.wxapi.common.vo.msg.LinkMessage;
import com.melmeren.vess.wxapi.common.vo.msg.LocationMessage;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.msg.TextMessage;
import com.melmeren.vess.wxapi.common.vo.msg.VideoMessage;
import com.melmeren.vess.wxapi.common.vo.msg.VoiceMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.LocationEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.MassSendFinishEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.MenuClickEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.MenuViewEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.ScanEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.SubscribeEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.UnSubscribeEventMessage;

import org.junit.Test;

public class WxMsgParserTest {

	/**
	 * ToUserName is wrapped in CDATA, and the text test's toString shows it parsed as plain gh_1;
	 * type and fields are spliced in unescaped.
	 */
	private static Message parse(String type, String fields) {
		return WxMsgParser.parseMessage("<xml><ToUserName><![CDATA[gh_1]]></ToUserName><FromUserName>user1</FromUserName>"
				+ "<CreateTime>1700000000</CreateTime><MsgType>" + type + "</MsgType>" + fields + "</xml>");
	}

	/**
	 * Takes name and value pairs and writes each as an element, so tags("MsgId", "11") gives
	 * "<MsgId>11</MsgId>". An odd count throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static String tags(String... nameValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			sb.append('<').append(nameValues[i]).append('>').append(nameValues[i + 1]).append("</").append(nameValues[i]).append('>');
		}
		return sb.toString();
	}

	@Test
	public void everyMessageTypeParses() {
		TextMessage text = (TextMessage) parse("text", tags("Content", "你好", "MsgId", "11"));
		// The expected string fixes the toString field order: content, type, from, to, id, then
		// create time.
		assertEquals("TextMessage [content=你好, msgType=text, fromUserName=user1, toUserName=gh_1, msgId=11, createTime=1700000000]",
				text.toString());
		ImageMessage image = (ImageMessage) parse("image", tags("PicUrl", "http://p", "MediaId", "m1", "MsgId", "12"));
		assertEquals("http://p m1", image.getPicUrl() + " " + image.getMediaId());
		VoiceMessage voice = (VoiceMessage) parse("voice", tags("MediaId", "m2", "Format", "amr", "Recognition", "hi", "MsgId", "13"));
		assertEquals("m2 amr hi", voice.getMediaId() + " " + voice.getFormat() + " " + voice.getRecognition());
		VideoMessage video = (VideoMessage) parse("video", tags("MediaId", "m3", "ThumbMediaId", "t3", "MsgId", "14"));
		assertEquals("m3 t3", video.getMediaId() + " " + video.getThumbMediaId());
		LocationMessage loc = (LocationMessage) parse("location",
				tags("Location_X", "23.1", "Location_Y", "113.3", "Scale", "20", "Label", "here", "MsgId", "15"));
		// Location_X, Location_Y, Scale and Label map to the four location getters.
		assertEquals("23.1 113.3 20 here", loc.getLocationX() + " " + loc.getLocationY() + " " + loc.getScale() + " " + loc.getLabel());
		LinkMessage link = (LinkMessage) parse("link", tags("Title", "t", "Description", "d", "Url", "http://u", "MsgId", "16"));
		// A link message keeps its MsgId "16" as given.
		assertEquals("t d http://u 16", link.getTitle() + " " + link.getDescription() + " " + link.getUrl() + " " + link.getMsgId());
	}

	@Test
	public void everyEventTypeParsesWithADerivedMsgId() {
		SubscribeEventMessage sub = (SubscribeEventMessage) parse("event",
				tags("Event", "subscribe", "EventKey", "qrscene_123", "Ticket", "tk"));
		assertEquals("123 tk", sub.getSceneId() + " " + sub.getTicket());
		// With no MsgId tag, the id is the MD5 of FromUserName joined directly to CreateTime, here
		// "user1" + "1700000000".
		assertEquals(DigestUtils.MD5Encode("user11700000000"), sub.getMsgId());
		assertEquals("unsubscribe", ((UnSubscribeEventMessage) parse("event", tags("Event", "unsubscribe"))).getEvent());
		// A SCAN event keeps its EventKey "7" exactly as given.
		ScanEventMessage scan = (ScanEventMessage) parse("event", tags("Event", "SCAN", "EventKey", "7", "Ticket", "tk"));
		assertEquals("7 tk", scan.getEventKey() + " " + scan.getTicket());
		assertEquals("k1", ((MenuClickEventMessage) parse("event", tags("Event", "CLICK", "EventKey", "k1"))).getEventKey());
		MenuViewEventMessage view = (MenuViewEventMessage) parse("event", tags("Event", "VIEW", "EventKey", "http://v"));
		// For VIEW, the menu URL appears as eventKey, ahead of the event name.
		assertTrue(view.toString().startsWith("MenuViewEventMessage [eventKey=http://v, event=VIEW,"));
		LocationEventMessage loc = (LocationEventMessage) parse("event",
				tags("Event", "LOCATION", "Latitude", "23.1", "Longitude", "113.3", "Precision", "119.3"));
		assertEquals("23.1 113.3 119.3", loc.getLatitude() + " " + loc.getLongitude() + " " + loc.getPrecision());
		MassSendFinishEventMessage mass = (MassSendFinishEventMessage) parse("event", tags("Event", "MASSSENDJOBFINISH",
				"Status", "send success", "TotalCount", "100", "FilterCount", "80", "SentCount", "75", "ErrorCount", "5"));
		// All five mass-send fields are carried over, with the count tags read into their getters.
		assertEquals("send success 100 80 75 5", mass.getStatus() + " " + mass.getTotalCount() + " "
				+ mass.getFilterCount() + " " + mass.getSentCount() + " " + mass.getErrorCount());
	}

	@Test
	public void badMessagesAreRefused() {
		// Four inputs must each be refused: the unknown type "shout", a text without MsgId, the
		// unknown event "DANCE", and a DOCTYPE declaration inside the body.
		String[][] bad = {{"shout", tags("MsgId", "1")}, {"text", tags("Content", "no id")},
				{"event", tags("Event", "DANCE")}, {"text", "<!DOCTYPE x>"}};
		for (String[] msg : bad) {
			try {
				parse(msg[0], msg[1]);
				// The failure message names the type and fields of the case that was not refused.
				fail(msg[0] + msg[1]);
			} catch (BizException expected) {
				// Every kind of refusal gives the same parse-error message.
				assertEquals("消息解析异常！", expected.getMessage());
			}
		}
	}
}
