/*
 * Renders a voice reply identified by one media id, either as XML with MediaId nested in a Voice
 * element or as JSON under voice.media_id. The constructor fixes msgType to voice.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;

import java.util.Map;

public class VoiceResultMessage extends ResultMessage {

	private static final long serialVersionUID = 5639787518784587338L;
	
	protected String mediaId;

	public VoiceResultMessage() {
		this.msgType = "voice";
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
		// The header fields come first. The Voice element comes last and is passed with false,
		// since its content is the already wrapped MediaId tag.
		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true))
				.append(wrapperContent("Voice", wrapperContent("MediaId",
						this.getMediaId(), true), false));

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The JSON mirrors the XML nesting, with media_id inside voice, beside touser and msgtype.
		Map voice = MapUtils.makeMap("media_id", getMediaId());
		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType(), "voice", voice);

		return FastJsonUtils.toJSONString(result);
	}

	@Override
	public String toString() {
		return "VoiceResultMessage [mediaId=" + mediaId + ", msgType="
				+ msgType + ", fromUserName=" + fromUserName + ", toUserName="
				+ toUserName + ", msgId=" + msgId + ", createTime="
				+ createTime + "]";
	}
}
