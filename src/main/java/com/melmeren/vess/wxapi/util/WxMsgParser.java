/*
 * Turns an incoming message's XML text into a typed Message object. parseMessage builds a DOM with
 * DOCTYPE declarations disallowed, reads the first MsgType element and hands the root element to
 * one per-type parser. Event messages are dispatched a second time, on the Event element. Each
 * per-type parser first calls parseCommonInfo to fill sender, recipient, CreateTime and MsgId,
 * then reads its own tags. Any failure along the way, including a missing required tag, leaves
 * parseMessage as a BizException that carries the cause and is logged together with the raw input.
 */
package com.melmeren.vess.wxapi.util;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.DigestUtils;
import com.melmeren.vess.wxapi.common.vo.msg.ImageMessage;
import com.melmeren.vess.wxapi.common.vo.msg.LinkMessage;
import com.melmeren.vess.wxapi.common.vo.msg.LocationMessage;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.msg.TextMessage;
import com.melmeren.vess.wxapi.common.vo.msg.VideoMessage;
import com.melmeren.vess.wxapi.common.vo.msg.VoiceMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.EventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.LocationEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.MassSendFinishEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.MenuClickEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.MenuViewEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.ScanEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.SubscribeEventMessage;
import com.melmeren.vess.wxapi.common.vo.msg.event.UnSubscribeEventMessage;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WxMsgParser {

  private static final Log log = LogFactory.getLog(WxMsgParser.class);

	
	/**
	 * MsgType is compared ignoring case, so "Text" and "TEXT" both select the text parser. A null
	 * msgStr fails at getBytes and, like every other failure, ends in the catch block.
	 */
	public static Message parseMessage(String msgStr){
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //禁止DTD及外部实体
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(msgStr.getBytes("UTF-8")));
            
            Element root = document.getDocumentElement();
            
            // getElementsByTagName searches all descendants, and only the first match is used. If
            // there is no MsgType tag, item(0) returns null, and the NullPointerException that
            // follows is turned into the generic parse BizException.
            String type = root.getElementsByTagName("MsgType").item(0).getTextContent();
            
            Message message = null;
            if(type.equalsIgnoreCase("text")){
            	message = parseTextMessage(root);
            }else if(type.equalsIgnoreCase("voice")){
            	message = parseVoiceMessage(root);
            }else if(type.equalsIgnoreCase("video")){
            	message = parseVideoMessage(root);
            }else if(type.equalsIgnoreCase("image")){
            	message = parseImageMessage(root);
            }else if(type.equalsIgnoreCase("link")){
            	message = parseLinkMessage(root);
            }else if(type.equalsIgnoreCase("location")){
            	message = parseLocationMessage(root);
            }else if(type.equalsIgnoreCase("event")){
            	message = parseEventMessage(root);
            }else{
            	// This BizException is caught by the catch below as well, so the caller gets the
            	// generic parse failure with this one as its cause.
            	log.warn("无法确定消息类型："+msgStr);
            	throw new BizException("无法确定消息类型");
            }
            
            return message;
        }catch (Exception ex) {
        	log.error("消息解析异常:"+msgStr,ex);
        	throw new BizException("消息解析异常！",ex);
        }
    }
	
	/**
	 * Shared first step of every message parser. FromUserName, ToUserName and CreateTime are
	 * required, because a missing tag makes item(0) null and the parse fails.
	 */
	private static void parseCommonInfo(Message message, Element root) {
		message.setFromUserName(root.getElementsByTagName("FromUserName").item(0).getTextContent());
		message.setToUserName(root.getElementsByTagName("ToUserName").item(0).getTextContent());
		
        // CreateTime must fit an int: a non-numeric value, or one above 2147483647, throws
        // NumberFormatException and fails the whole parse.
        message.setCreateTime(Integer.parseInt(root.getElementsByTagName("CreateTime").item(0).getTextContent()));
        
        //对于事件消息MsgId使用（fromUserName+createTime）的md5，而普通消息使用微信消息携带的MsgId
        if("event".equalsIgnoreCase(message.getMsgType())){
        	// The int is appended as decimal text before hashing: sender "oAbc" with CreateTime
        	// 1400000000 hashes "oAbc1400000000". Two events from the same sender with the same
        	// CreateTime therefore get the same id.
        	String md5 = DigestUtils.MD5Encode(message.getFromUserName() + message.getCreateTime());
        	message.setMsgId(md5);
        }else{
        	// Non-event messages must carry MsgId, otherwise item(0) is null and parsing fails.
        	message.setMsgId(root.getElementsByTagName("MsgId").item(0).getTextContent());
        }
	}

	private static TextMessage parseTextMessage(Element root){
		TextMessage message = new TextMessage();
		
		parseCommonInfo(message,root);
		
		// Content is required; text messages get no optional-field guard.
		message.setContent(root.getElementsByTagName("Content").item(0).getTextContent());
	
        return message;
    }
	
	private static ImageMessage parseImageMessage(Element root){
		ImageMessage message = new ImageMessage();
		
		parseCommonInfo(message,root);
		
		// MediaId and PicUrl are optional here: each is set only when the tag exists, otherwise
		// the field keeps whatever the constructor left in it.
		NodeList nodeList = root.getElementsByTagName("MediaId");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setMediaId(nodeList.item(0).getTextContent());
		}
		nodeList = root.getElementsByTagName("PicUrl");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setPicUrl(nodeList.item(0).getTextContent());
		}
        return message;
    }
	
	private static VoiceMessage parseVoiceMessage(Element root){
		VoiceMessage message = new VoiceMessage();
		
		parseCommonInfo(message,root);
		
		// Voice messages treat MediaId, Format and Recognition as optional, with the same guard
		// pattern as images.
		NodeList nodeList = root.getElementsByTagName("MediaId");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setMediaId(nodeList.item(0).getTextContent());
		}
		nodeList = root.getElementsByTagName("Format");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setFormat(nodeList.item(0).getTextContent());
		}
		nodeList = root.getElementsByTagName("Recognition");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setRecognition(nodeList.item(0).getTextContent());
		}
		
        return message;
    }
	
	private static VideoMessage parseVideoMessage(Element root){
		VideoMessage message = new VideoMessage();
		
		parseCommonInfo(message,root);
		
		// Unlike image and voice, video messages require both MediaId and ThumbMediaId.
		message.setMediaId(root.getElementsByTagName("MediaId").item(0).getTextContent());
		
		message.setThumbMediaId(root.getElementsByTagName("ThumbMediaId").item(0).getTextContent());
		
        return message;
    }
	
	private static LinkMessage parseLinkMessage(Element root){
		LinkMessage message = new LinkMessage();
		
		parseCommonInfo(message,root);
		
		// Url, Description and Title are all required for link messages.
		message.setUrl(root.getElementsByTagName("Url").item(0).getTextContent());
		
		message.setDescription(root.getElementsByTagName("Description").item(0).getTextContent());
		
		message.setTitle(root.getElementsByTagName("Title").item(0).getTextContent());
		
        return message;
    }
	
	private static LocationMessage parseLocationMessage(Element root){
		LocationMessage message = new LocationMessage();
		
		parseCommonInfo(message,root);
		
		// Coordinates, label and scale are stored as raw text with no numeric check.
		message.setLocationX(root.getElementsByTagName("Location_X").item(0).getTextContent());
		
		message.setLocationY(root.getElementsByTagName("Location_Y").item(0).getTextContent());
		
		message.setLabel(root.getElementsByTagName("Label").item(0).getTextContent());
		
		message.setScale(root.getElementsByTagName("Scale").item(0).getTextContent());
		
		
        return message;
    }
	
	private static EventMessage parseEventMessage(Element root){
		// The Event tag is required, and its value is compared ignoring case against each
		// supported event name.
		String event = root.getElementsByTagName("Event").item(0).getTextContent();
        if ("subscribe".equalsIgnoreCase(event)) {
        	SubscribeEventMessage message = new SubscribeEventMessage();
        	parseCommonInfo(message,root);
        	
        	// EventKey is optional for subscribe, and Ticket is looked for only when EventKey
        	// exists.
        	NodeList nodeList = root.getElementsByTagName("EventKey");
        	if(nodeList != null && nodeList.getLength() > 0){
        		String evtKey = nodeList.item(0).getTextContent();
        		//扫描带参数二维码的关注事件，EventKey以qrscene_为前缀
        		if(evtKey != null && evtKey.startsWith("qrscene_")){
        			// substring(8) removes the 8-character "qrscene_" prefix: "qrscene_123"
        			// becomes scene id "123". Any other EventKey leaves the scene id unset.
        			message.setSceneId(evtKey.substring(8));
        		}
        		nodeList = root.getElementsByTagName("Ticket");
        		if(nodeList != null && nodeList.getLength() > 0){
        			String ticket = nodeList.item(0).getTextContent();
        			message.setTicket(ticket);
        		}
        	}
            
            return message;
        } else if ("unsubscribe".equalsIgnoreCase(event)) {
            UnSubscribeEventMessage message = new UnSubscribeEventMessage();
            parseCommonInfo(message,root);
            return message;
        } else if ("SCAN".equalsIgnoreCase(event)) {
        	ScanEventMessage message = new ScanEventMessage();
            parseCommonInfo(message,root);
            
            // SCAN events require both EventKey and Ticket; either one missing fails the parse.
            message.setEventKey(root.getElementsByTagName("EventKey").item(0).getTextContent());
            message.setTicket(root.getElementsByTagName("Ticket").item(0).getTextContent());
            
            return message;
        } else if ("CLICK".equalsIgnoreCase(event)) {
        	MenuClickEventMessage message = new MenuClickEventMessage();
            parseCommonInfo(message,root);
            
            message.setEventKey(root.getElementsByTagName("EventKey").item(0).getTextContent());
            
            return message;
        }  else if ("VIEW".equalsIgnoreCase(event)) {
        	MenuViewEventMessage message = new MenuViewEventMessage();
            parseCommonInfo(message,root);
            
            message.setEventKey(root.getElementsByTagName("EventKey").item(0).getTextContent());
            
            return message;
        } else if ("LOCATION".equalsIgnoreCase(event)) {
        	LocationEventMessage message = new LocationEventMessage();
        	
        	parseCommonInfo(message, root);
        	
        	// Longitude, latitude and precision stay as strings, as the location message fields
        	// do.
        	message.setLongitude(root.getElementsByTagName("Longitude").item(0).getTextContent());
        	message.setLatitude(root.getElementsByTagName("Latitude").item(0).getTextContent());
        	message.setPrecision(root.getElementsByTagName("Precision").item(0).getTextContent());
        	
        	return message;
        } else if ("MASSSENDJOBFINISH".equalsIgnoreCase(event)) {
        	MassSendFinishEventMessage message = new MassSendFinishEventMessage();
        	
        	parseCommonInfo(message, root);
        	
        	message.setStatus(root.getElementsByTagName("Status").item(0).getTextContent());
        	// Each count must be an integer string; Integer.valueOf throws on anything else, and
        	// parseMessage rewraps that failure.
        	message.setTotalCount(Integer.valueOf(root.getElementsByTagName("TotalCount").item(0).getTextContent()));
        	message.setFilterCount(Integer.valueOf(root.getElementsByTagName("FilterCount").item(0).getTextContent()));
        	message.setSentCount(Integer.valueOf(root.getElementsByTagName("SentCount").item(0).getTextContent()));
        	message.setErrorCount(Integer.valueOf(root.getElementsByTagName("ErrorCount").item(0).getTextContent()));
        	
        	return message;
        } else {
        	// Reached for any event name not matched above. When called from parseMessage, this
        	// exception is wrapped again by its catch block.
        	log.warn("未知的事件类型："+event);
            throw new BizException("未知的事件类型: "+event);
        }
    }
}
