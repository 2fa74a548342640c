/*
 * Holds the string constants of the WeChat message protocol: incoming message and event types,
 * reply types, the XML element names of received messages and passive replies, and the JSON keys
 * of customer service messages. The values are protocol text and must keep its exact spelling and
 * case.
 */
package com.melmeren.vess.wxapi.common.vo;

public interface IMessage {
	/**
	 * MsgType values of incoming messages; events arrive with the type "event" and a separate
	 * Event element.
	 */
	public final static String MESSAGE_TEXT				= "text";
	public final static String MESSAGE_IMAGE			= "image";
	public final static String MESSAGE_VOICE			= "voice";
	public final static String MESSAGE_VIDEO			= "video";
	public final static String MESSAGE_EVENT			= "event";
	public final static String MESSAGE_LINK				= "link";
	public final static String MESSAGE_LOCATION			= "location";
	
	/**
	 * Reply types; the text, image, voice and video values equal the incoming constants of the
	 * same name, so the two sets compare equal.
	 */
	public final static String RESULT_MESSAGE_TEXT			= "text";
	public final static String RESULT_MESSAGE_IMAGE			= "image";
	public final static String RESULT_MESSAGE_VOICE			= "voice";
	public final static String RESULT_MESSAGE_VIDEO			= "video";
	public final static String RESULT_MESSAGE_MUSIC			= "music";
	public final static String RESULT_MESSAGE_NEWS			= "news";
	public final static String RESULT_MESSAGE_DKF			= "transfer_customer_service";
	public final static String RESULT_MESSAGE_NULL			= "null";
	public final static String RESULT_MESSAGE_REDEFINE		= "redefine";
	public final static String RESULT_MESSAGE_MULTIPLE            = "multiple";
	
	/**
	 * Event element values; subscribe and unsubscribe are lower case while the others are upper
	 * case, as the protocol sends them.
	 */
	public final static String EVENT_CLICK				= "CLICK";
	public final static String EVENT_VIEW				= "VIEW";
	public final static String EVENT_SCAN				= "SCAN";
	public final static String EVENT_LOCATION			= "LOCATION";
	public final static String EVENT_SUBSCRIBE			= "subscribe";
	public final static String EVENT_UNSUBSCRIBE		= "unsubscribe";
	public final static String EVENT_MASSSENDJOBFINISH	= "MASSSENDJOBFINISH";
	
	/**
	 * XML element names used by received messages and passive replies; TAG_LONGTITUDE is spelled
	 * that way in code, but its value is "Longitude".
	 */
	public final static String TAG_ARTICLECOUNT			= "ArticleCount";
	public final static String TAG_ARTICLES				= "Articles";
	public final static String TAG_CONTENT				= "Content";
	public final static String TAG_CREATETIME			= "CreateTime";
	public final static String TAG_DESCRIPTION			= "Description";
	public final static String TAG_EVENT				= "Event";
	public final static String TAG_EVENTKEY				= "EventKey";
	public final static String TAG_FORMAT				= "Format";
	public final static String TAG_FROMUSERNAME			= "FromUserName";
	public final static String TAG_FUNCFLAG				= "FuncFlag";
	public final static String TAG_HQMUSICURL			= "HQMusicUrl";
	/**
	 * Each article of a news reply is an item element inside Articles, and ArticleCount gives how
	 * many there are.
	 */
	public final static String TAG_ITEM					= "item";
	public final static String TAG_IMAGE				= "Image";
	public final static String TAG_LABEL				= "Label";
	public final static String TAG_LATITUDE				= "Latitude";
	/**
	 * Location_X and Location_Y belong to location messages, while Latitude, Longitude and
	 * Precision belong to location events.
	 */
	public final static String TAG_LOCATIONX			= "Location_X";
	public final static String TAG_LOCATIONY			= "Location_Y";
	public final static String TAG_LONGTITUDE			= "Longitude";
	public final static String TAG_MEDIAID				= "MediaId";
	public final static String TAG_MSGID				= "MsgId";
	public final static String TAG_MSGTYPE				= "MsgType";
	public final static String TAG_MUSIC				= "Music";
	public final static String TAG_MUSICURL				= "MusicUrl";
	public final static String TAG_PICURL				= "PicUrl";
	public final static String TAG_PRECISION			= "Precision";
	public final static String TAG_RECOGNITION			= "Recognition";
	public final static String TAG_SCALE				= "Scale";
	public final static String TAG_THUMBMEDIAID			= "ThumbMediaId";
	public final static String TAG_TICKET				= "Ticket";
	public final static String TAG_TITLE				= "Title";
	public final static String TAG_TOUSERNAME			= "ToUserName";
	public final static String TAG_URL					= "Url";
	public final static String TAG_VIDEO				= "Video";
	public final static String TAG_VOICE				= "Voice";
	/**
	 * Root element that wraps every message document.
	 */
	public final static String TAG_XML					= "xml";
	
	/**
	 * Status and counts carried by the event that reports a finished mass-send job.
	 */
	public final static String TAG_STATUS				= "Status";
	public final static String TAG_TOTALCOUNT			= "TotalCount";
	public final static String TAG_FILTERCOUNT			= "FilterCount";
	public final static String TAG_SENTCOUNT			= "SentCount";
	public final static String TAG_ERRORCOUNT			= "ErrorCount";
	
	
	
	/**
	 * JSON keys for customer service messages, which use lower-case names, unlike the XML element
	 * names above.
	 */
	public final static String KEY_TOUSER				= "touser";
	public final static String KEY_MSGTYPE				= "msgtype";
	public final static String KEY_TEXT_MSG				= "text";
	public final static String KEY_NEWS_MSG				= "news";
	public final static String KEY_IMAGE_MSG			= "image";
	public final static String KEY_VOICE_MSG			= "voice";
	public final static String KEY_VIDEO_MSG			= "video";
	public final static String KEY_MUSIC_MSG			= "music";
	public final static String KEY_CONTENT				= "content";
	public final static String KEY_ARTICLES				= "articles";
	public final static String KEY_ITEM_TITLE			= "title";
	public final static String KEY_ITEM_DESCRIPTION		= "description";
	public final static String KEY_ITEM_URL				= "url";
	public final static String KEY_ITEM_PICURL			= "picurl";
	/**
	 * The image, voice and video media id keys share the same value, so they are interchangeable.
	 */
	public final static String KEY_IMAGE_MEDIAID		= "media_id";
	public final static String KEY_VOICE_MEDIAID		= "media_id";
	public final static String KEY_VIDEO_TITLE			= "title";
	public final static String KEY_VIDEO_DESCRIPTION	= "description";
	public final static String KEY_VIDEO_MEDIA_ID		= "media_id";
	public final static String KEY_MUSIC_TITLE			= "title";
	public final static String KEY_MUSIC_DESCRIPTION	= "description";
	public final static String KEY_MUSIC_MUSICURL		= "musicurl";
	public final static String KEY_MUSIC_HQMUSICURL		= "hqmusicurl";
	/**
	 * thumb_media_id names the music cover thumbnail, which is uploaded with the thumb media type.
	 */
	public final static String KEY_MUSIC_THUMB_MEDIA_ID	= "thumb_media_id";
}
