/*
 * Holds the four text fields of one article: title, description, picture address and link address.
 * The fields are plain getters and setters with no checking, so any of them may be null. toString
 * prints all four.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import java.io.Serializable;

/**
 * One article of a news reply.
 */
public class ItemArticle implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String picUrl;
	private String url;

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

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "ItemArticle [title=" + title + ", description=" + description + ", picUrl=" + picUrl
				+ ", url=" + url + "]";
	}
}
