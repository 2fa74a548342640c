/*
 * Renders a video reply with a title, a description and a media id. The output is either XML
 * nested under a Video element or JSON under a video key. The constructor fixes msgType to video,
 * and the three fields are set through setters before building.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;

import java.util.Map;

public class VideoResultMessage extends ResultMessage {

	private static final long serialVersionUID = 8421418724812682570L;

	private String title;

	private String description;

	private String mediaId;

	public VideoResultMessage() {
		this.msgType = "video";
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

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	@Override
	public String buildResultMessage() {
		StringBuffer buffer = new StringBuffer();
		// The Video body is built in its own buffer and wrapped once, then appended after the
		// header fields.
		StringBuffer item = new StringBuffer();
		item.append(wrapperContent("Title", this.getTitle(), true))
				.append(wrapperContent("Description", this.getDescription(),
						true))
				.append(wrapperContent("MediaId", this.getMediaId(), true));
		// Passed with false because the content is already markup made of the three nested tags.
		String video = wrapperContent("Video", item.toString(), false);
		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true))
				.append(video);

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The media id appears as media_id in the JSON and as MediaId in the XML, while title and
		// description keep their names in lowercase.
		Map videoMap = MapUtils.makeMap("title", getTitle(), "description",
				getDescription(), "media_id", getMediaId());

		// The video map nests under the video key, beside touser and msgtype.
		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType(), "video", videoMap);

		return FastJsonUtils.toJSONString(result);
	}

	@Override
	public String toString() {
		return "VideoResultMessage [title=" + title + ", description="
				+ description + ", mediaId=" + mediaId + ", msgType=" + msgType
				+ ", fromUserName=" + fromUserName + ", " + "toUserName="
				+ toUserName + ", msgId=" + msgId + ", createTime="
				+ createTime + "]";
	}
}
