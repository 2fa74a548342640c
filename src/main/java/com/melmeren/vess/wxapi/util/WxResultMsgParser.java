/*
 * Builds reply messages and parses reply XML into typed ResultMessage objects. The build methods
 * create text or single-article news replies directly, addressed back to the sender of a source
 * Message. parseResultMessage turns XML into a result type chosen by MsgType, or returns
 * NullResultMessage.get() for blank input. parseResponseResultMessage then stamps the current time
 * and the swapped addresses from the source message onto that result, and fills the openId
 * variable into news item URLs. Parse failures come out as BizException.
 */
package com.melmeren.vess.wxapi.util;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.result.ImageResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ItemArticle;
import com.melmeren.vess.wxapi.common.vo.result.MusicResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.NewsResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.NullResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.VideoResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.VoiceResultMessage;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WxResultMsgParser {
	
	private static final Log log = LogFactory.getLog(WxResultMsgParser.class);
	
	/**
	 * 构建单项图文消息（公众号接入使用回复消息）
	 * @param title
	 * @param desc
	 * @param picUrl
	 * @param url
	 * @param srcMsg
	 * @return
	 */
	public static NewsResultMessage buildSingleNewsResultMessage(String title, String desc, String picUrl, String url, Message srcMsg){
		
		// Creates a news reply with exactly one article, with the count fixed at 1 to match.
		ItemArticle msgItem = new ItemArticle();
    	msgItem.setTitle(title);
    	msgItem.setDescription(desc);
    	msgItem.setPicUrl(picUrl);
    	// The URL is passed through CommonUtils.replaceVariable with the name openId and the
    	// requester's FromUserName, so each recipient gets their own link.
    	url = CommonUtils.replaceVariable(url, "openId", srcMsg.getFromUserName());
    	msgItem.setUrl(url);
    	
    	NewsResultMessage msg = new NewsResultMessage();
    	msg.setCount(1);
    	msg.setArticleItem(msgItem);
    	msg.setCreateTime(CommonUtils.getCurUnixTimestamp());
    	msg.setToUserName(srcMsg.getFromUserName());
    	// The addresses are swapped: the reply goes to the original sender and comes from the
    	// original recipient.
    	msg.setFromUserName(srcMsg.getToUserName());
    	
    	return msg;
	}
	
	/**
	 * 构建文本回复
	 * 
	 * @param content
	 * @param srcMsg
	 * @return
	 */
	public static TextResultMessage buildTextResultMessage(String content, Message srcMsg){
		  // Same addressing and timestamp rules as the news builder, with the content set as
		  // given.
		  TextResultMessage msg = new TextResultMessage();
		  msg.setContent(content);
		  msg.setCreateTime(CommonUtils.getCurUnixTimestamp());
		  msg.setToUserName(srcMsg.getFromUserName());
		  msg.setFromUserName(srcMsg.getToUserName());
		  
		  return msg;
	}
	
	/**
	 * Addressing and CreateTime from the parsed XML are always replaced when srcMsg is given. With
	 * a null srcMsg the parsed result is returned as is, with no URL substitution.
	 */
	public static ResultMessage parseResponseResultMessage(String msgStr, Message srcMsg){
		ResultMessage retMsg = parseResultMessage(msgStr);
		// parseResultMessage never returns null in the code shown (blank input yields
		// NullResultMessage.get()), so for blank input that object also receives these setters.
		if(retMsg != null && srcMsg != null){
			retMsg.setCreateTime(CommonUtils.getCurUnixTimestamp());
			retMsg.setFromUserName(srcMsg.getToUserName());
			retMsg.setToUserName(srcMsg.getFromUserName());
			
			if(retMsg instanceof NewsResultMessage){
				NewsResultMessage newsMsg = (NewsResultMessage)retMsg;
				List<ItemArticle> itemList = newsMsg.getArticleItems();
				// Every item URL gets the same openId substitution that
				// buildSingleNewsResultMessage applies.
				for(ItemArticle item:itemList){
					String url = item.getUrl();
					url = CommonUtils.replaceVariable(url, "openId", srcMsg.getFromUserName());
					item.setUrl(url);
				}
			}
		}
		return retMsg;
	}
	
	/**
	 * The input is parsed the same way as incoming messages (DOCTYPE disallowed, UTF-8 bytes), but
	 * the recognised types are the reply types: text, voice, video, image, music and news.
	 */
	public static ResultMessage parseResultMessage(String msgStr){
		// Only empty input (as judged by CommonUtils.isEmpty) or exactly one space counts as "no
		// reply". Two spaces go on to XML parsing, fail, and throw.
		if(CommonUtils.isEmpty(msgStr) || msgStr.equals(" ")){
			return NullResultMessage.get();
		}
		
		try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            //禁止DTD及外部实体
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(msgStr.getBytes("UTF-8")));
            Element root = document.getDocumentElement();
            
            String type = root.getElementsByTagName("MsgType").item(0).getTextContent();
            
            ResultMessage message = null;
            if(type.equalsIgnoreCase("text")){
            	message = parseTextResultMessage(root);
            }else if(type.equalsIgnoreCase("voice")){
            	message = parseVoiceResultMessage(root);
            }else if(type.equalsIgnoreCase("video")){
            	message = parseVideoResultMessage(root);
            }else if(type.equalsIgnoreCase("image")){
            	message = parseImageResultMessage(root);
            }else if(type.equalsIgnoreCase("music")){
            	message = parseMusicResultMessage(root);
            }else if(type.equalsIgnoreCase("news")){
            	message = parseNewsResultMessage(root);
            }else{
            	log.warn("无法确定响应消息类型："+msgStr);
            	// This BizException is caught below and wrapped again as the generic response
            	// parse failure.
            	throw new BizException("无法确定响应消息类型");
            }
            
            return message;
        } catch (Exception ex) {
        	log.error("响应消息解析异常:"+msgStr,ex);
        	throw new BizException("响应消息解析异常！",ex);
        }
    }
	
	/**
	 * Sets only the two addresses. CreateTime and MsgId are not read from reply XML, and
	 * parseResponseResultMessage overwrites the addresses anyway.
	 */
	private static void parseCommonInfo(Message message, Element root) {
		message.setFromUserName(root.getElementsByTagName("FromUserName").item(0).getTextContent());
		message.setToUserName(root.getElementsByTagName("ToUserName").item(0).getTextContent());
	}

	private static TextResultMessage parseTextResultMessage(Element root){
		TextResultMessage message = new TextResultMessage();
		
		parseCommonInfo(message,root);
		
		message.setContent(root.getElementsByTagName("Content").item(0).getTextContent());
	
        return message;
    }
	
	private static ImageResultMessage parseImageResultMessage(Element root){
		ImageResultMessage message = new ImageResultMessage();
		
		parseCommonInfo(message,root);
		
		// MediaId is required for image replies, and likewise for voice replies.
		message.setMediaId(root.getElementsByTagName("MediaId").item(0).getTextContent());
		
        return message;
    }
	
	private static VoiceResultMessage parseVoiceResultMessage(Element root){
		VoiceResultMessage message = new VoiceResultMessage();
		
		parseCommonInfo(message,root);
		
		message.setMediaId(root.getElementsByTagName("MediaId").item(0).getTextContent());
		
        return message;
    }
	
	private static VideoResultMessage parseVideoResultMessage(Element root){
		VideoResultMessage message = new VideoResultMessage();
		
		parseCommonInfo(message,root);
		
		// For video, MediaId is required, while Title and Description are set only if present.
		message.setMediaId(root.getElementsByTagName("MediaId").item(0).getTextContent());
		
		NodeList nodeList = root.getElementsByTagName("Title");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setTitle(nodeList.item(0).getTextContent());
		}
		
		nodeList = root.getElementsByTagName("Description");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setDescription(nodeList.item(0).getTextContent());
		}
		
        return message;
    }
	
	private static MusicResultMessage parseMusicResultMessage(Element root){
		MusicResultMessage message = new MusicResultMessage();
		
		parseCommonInfo(message,root);
		
		// For music, ThumbMediaId is required; title, description and both music URLs are
		// optional.
		message.setThumbMediaId(root.getElementsByTagName("ThumbMediaId").item(0).getTextContent());
		
		NodeList nodeList = root.getElementsByTagName("Title");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setTitle(nodeList.item(0).getTextContent());
		}
		
		nodeList = root.getElementsByTagName("Description");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setDescription(nodeList.item(0).getTextContent());
		}
		
		nodeList = root.getElementsByTagName("MusicUrl");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setMusicUrl(nodeList.item(0).getTextContent());
		}
		
		nodeList = root.getElementsByTagName("HQMusicUrl");
		if(nodeList != null && nodeList.getLength() > 0){
			message.setHqMusicUrl(nodeList.item(0).getTextContent());
		}
		
        return message;
    }
	
	private static NewsResultMessage parseNewsResultMessage(Element root){
		NewsResultMessage message = new NewsResultMessage();
		
		parseCommonInfo(message,root);
		
		// ArticleCount drives the whole article loop; a non-numeric value fails the parse.
		message.setCount(Integer.parseInt(root.getElementsByTagName("ArticleCount").item(0).getTextContent()));
		
		// The item lookup runs only inside the first Articles element. If there is none, nodeList
		// stays the empty Articles list of length 0.
		NodeList nodeList = root.getElementsByTagName("Articles");
		if(nodeList != null && nodeList.getLength() > 0){
			nodeList = ((Element)nodeList.item(0)).getElementsByTagName("item");
		}
		
		// There must be at least ArticleCount items. For example, ArticleCount 3 with 2 items
		// throws, ArticleCount 2 with 3 items keeps the first two, and ArticleCount 0 gives an
		// empty list. A negative count passes this check but makes the ArrayList constructor
		// throw.
		if(nodeList != null && nodeList.getLength() >= message.getCount()){
			List<ItemArticle> articleItems = new ArrayList<ItemArticle>(message.getCount());
			ItemArticle article = null;
			NodeList itemNodeList = null;
			// Items are taken in document order, and each item's four fields are optional.
			for(int i=0,n=message.getCount();i<n;i++){
				Element ele = (Element)nodeList.item(i);
				
				article = new ItemArticle();
				
				itemNodeList = ele.getElementsByTagName("Title");
				if(itemNodeList != null && itemNodeList.getLength() > 0){
					article.setTitle(itemNodeList.item(0).getTextContent());
				}
				itemNodeList = ele.getElementsByTagName("Description");
				if(itemNodeList != null && itemNodeList.getLength() > 0){
					article.setDescription(itemNodeList.item(0).getTextContent());
				}
				itemNodeList = ele.getElementsByTagName("PicUrl");
				if(itemNodeList != null && itemNodeList.getLength() > 0){
					article.setPicUrl(itemNodeList.item(0).getTextContent());
				}
				itemNodeList = ele.getElementsByTagName("Url");
				if(itemNodeList != null && itemNodeList.getLength() > 0){
					article.setUrl(itemNodeList.item(0).getTextContent());
				}
				articleItems.add(article);
			}
			
			message.setArticleItems(articleItems);
		}else{
			// The outer catch in parseResultMessage rewraps this as the generic response parse
			// failure.
			throw new BizException("图文消息内容无效");
		}
		
        return message;
    }
}
