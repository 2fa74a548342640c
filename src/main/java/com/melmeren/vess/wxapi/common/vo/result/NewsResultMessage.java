/*
 * Renders a news reply listing several articles, either as XML under Articles with one item per
 * article or as JSON under news.articles. Both build methods loop over count rather than over the
 * list size, so count and articleItems have to agree before building.
 */
package com.melmeren.vess.wxapi.common.vo.result;

import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsResultMessage extends ResultMessage {

	private static final long serialVersionUID = 6091205993460547774L;

	/**
	 * Drives both loops and is written out as ArticleCount; the list setters never update it. With
	 * count 2 and three items, only the first two are emitted. With count above the list size, get
	 * throws IndexOutOfBoundsException.
	 */
	protected int count;
	protected List<ItemArticle> articleItems;

	public NewsResultMessage() {
		this.msgType = "news";
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public List<ItemArticle> getArticleItems() {
		return articleItems;
	}

	public void setArticleItems(List<ItemArticle> articleItems) {
		this.articleItems = articleItems;
	}

	/**
	 * Replaces the contents with one article by clearing any earlier list in place rather than
	 * swapping it, so a list passed to setArticleItems is emptied too. The caller still has to set
	 * count to 1.
	 */
	public void setArticleItem(ItemArticle articleItem) {
		if (articleItems != null)
			articleItems.clear();
		else
			articleItems = new ArrayList<ItemArticle>(1);
		articleItems.add(articleItem);
	}

	@Override
	public String buildResultMessage() {
		StringBuffer buffer = new StringBuffer();

		StringBuffer items = new StringBuffer();
		StringBuffer item = new StringBuffer();

		ItemArticle itemArticle = null;
		for (int i = 0; i < count; i++) {
			// A fresh buffer for each article keeps one item's fields from carrying into the next.
			item = new StringBuffer();
			itemArticle = articleItems.get(i);
			item.append(
					wrapperContent("Title", itemArticle.getTitle(), true))
					.append(wrapperContent("Description",
							itemArticle.getDescription(), true))
					.append(wrapperContent("PicUrl", itemArticle.getPicUrl(),
							true))
					.append(wrapperContent("Url", itemArticle.getUrl(), true));
			items.append(wrapperContent("item", item.toString(), false));
		}

		String articles = wrapperContent("Articles", items.toString(), false);

		buffer.append(wrapperContent("ToUserName", this.getToUserName(), true))
				.append(wrapperContent("FromUserName", this.getFromUserName(),
						true))
				.append(wrapperContent("CreateTime", this.getCreateTime() + "",
						false))
				.append(wrapperContent("MsgType", this.getMsgType(), true))
				.append(wrapperContent("ArticleCount", getCount() + "", false))
				.append(articles);

		return wrapperXmlContent(buffer.toString());
	}

	@Override
	public String buildResultJson() {
		// The array is sized by count, so count 0 yields an empty articles array.
		Map[] items = new Map[count];
		ItemArticle itemArticle = null;
		for (int i = 0; i < count; i++) {
			itemArticle = getArticleItems().get(i);
			items[i] = MapUtils.makeMap("title", itemArticle.getTitle(),
					"description", itemArticle.getDescription(), "picurl",
					itemArticle.getPicUrl(), "url", itemArticle.getUrl());
		}

		Map news = MapUtils.makeMap("articles", items);

		Map result = MapUtils.makeMap("touser", getToUserName(), "msgtype",
				getMsgType(), "news", news);

		return FastJsonUtils.toJSONString(result);
	}

	@Override
	public String toString() {
		return "NewsResultMessage [count=" + count + ", msgType=" + msgType
				+ ", fromUserName=" + fromUserName + ", toUserName="
				+ toUserName + ", msgId=" + msgId + ", createTime="
				+ createTime + ", articleItems=" + articleItems + "]";
	}
}
