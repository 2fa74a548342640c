/*
 * Renders an image reply, identified by a media id, as XML or as JSON. The constructor fixes
 * msgType to image, and the caller sets the addressing and mediaId before building.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;

import java.util.Map;

public class ImageResultMessage extends ResultMessage {

	private static final long serialVersionUID = -8773799382140110568L;

	protected String mediaId;

	public ImageResultMessage() {
		this.msgType = "image";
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
		// MediaId is wrapped first and then nested inside an Image element, which is passed with
		// false because its content is already markup.
		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true))
				.append(wrapperContent("Image", wrapperContent("MediaId",
						this.getMediaId(), true), false));

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The JSON nests the media id under image as media_id, beside touser and msgtype.
		Map img = MapUtils.makeMap("media_id", getMediaId());
		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType(), "image", img);

		return FastJsonUtils.toJSONString(result);
	}

	@Override
	public String toString() {
		return "ImageResultMessage [mediaId=" + mediaId + ", msgType="
				+ msgType + ", fromUserName=" + fromUserName + ", "
				+ "toUserName=" + toUserName + ", msgId=" + msgId
				+ ", createTime=" + createTime + "]";
	}

}
