/*
 * Renders a music reply with a title, a description, two URLs and a thumbnail media id. The output
 * is either XML nested under a Music element or JSON under a music key. The constructor fixes
 * msgType to music, and the setters must be called before either build method reads the fields
 * through the getters.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;

import java.util.Map;

public class MusicResultMessage extends ResultMessage {

	private static final long serialVersionUID = -7694763137591062135L;

	private String title;
	private String description;
	private String musicUrl;
	/**
	 * Emitted as HQMusicUrl in the XML and as hqmusicurl in the JSON.
	 */
	private String hqMusicUrl;
	private String thumbMediaId;

	public MusicResultMessage() {
		this.msgType = "music";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMusicUrl() {
		return musicUrl;
	}

	public void setMusicUrl(String musicUrl) {
		this.musicUrl = musicUrl;
	}

	public String getHqMusicUrl() {
		return hqMusicUrl;
	}

	public void setHqMusicUrl(String hqMusicUrl) {
		this.hqMusicUrl = hqMusicUrl;
	}

	public String getThumbMediaId() {
		return thumbMediaId;
	}

	public void setThumbMediaId(String thumbMediaId) {
		this.thumbMediaId = thumbMediaId;
	}

	@Override
	public String buildResultMessage() {
		StringBuffer buffer = new StringBuffer();
		// The Music body is assembled in its own buffer first, so it can be wrapped as one nested
		// element and appended after the header fields.
		StringBuffer item = new StringBuffer();
		// Tag order is Title, Description, MusicUrl, ThumbMediaId, HQMusicUrl.
		item.append(wrapperContent("Title", this.getTitle(), true))
				.append(wrapperContent("Description", this.getDescription(),
						true))
				.append(wrapperContent("MusicUrl", this.getMusicUrl(), true))
				.append(wrapperContent("ThumbMediaId", this.getThumbMediaId(),
						true))
				.append(wrapperContent("HQMusicUrl", this.getHqMusicUrl(), true));

		// Passed with false because the content is already built markup, as with the nested Image,
		// Voice and Video elements.
		String music = wrapperContent("Music", item.toString(), false);

		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true))
				.append(music);

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The JSON keys are lowercase and are spelled differently from the XML tags. For example,
		// HQMusicUrl becomes hqmusicurl and ThumbMediaId becomes thumb_media_id.
		Map musicMap = MapUtils.makeMap("title", getTitle(), "description",
				getDescription(), "musicurl", getMusicUrl(), "hqmusicurl",
				getHqMusicUrl(), "thumb_media_id", getThumbMediaId());

		// The music map nests under the music key, beside touser and msgtype.
		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType(), "music", musicMap);

		return FastJsonUtils.toJSONString(result);
	}

	@Override
	public String toString() {
		return "MusicResultMessage [title=" + title + ", description="
				+ description + ", musicUrl=" + musicUrl + ", hqMusicUrl="
				+ hqMusicUrl + ", thumbMediaId=" + thumbMediaId + ", msgType="
				+ msgType + ", fromUserName=" + fromUserName + ", "
				+ "toUserName=" + toUserName + ", msgId=" + msgId
				+ ", createTime=" + createTime + "]";
	}
}
