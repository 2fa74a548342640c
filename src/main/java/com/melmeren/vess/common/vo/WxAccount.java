/*
 * Holds one account's settings plus runtime state: the access token with its expiry, and a set of
 * function tags. The tag set is replaced whole through a volatile field, so hasFuncTag reads a
 * finished set without locking while addFuncTags or refreshFuncTags builds a new one. getKey hands
 * the cache the uuid.
 */
package com.melmeren.vess.common.vo;

import com.melmeren.cube.common.util.CommonUtils;
import com.sagahl.horn.cache.CacheEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A Weixin official account, kept in the "wxAccountInfo" cache under its uuid. Its function tags
 * decide which normal dispatch rules it may use.
 */
public class WxAccount implements CacheEntry, Serializable {

	private static final long serialVersionUID = 1L;

	String uuid;
	String name;
	String token;
	String appId;
	String appSecret;
	boolean binded;
	boolean disabled;
	Date serviceStartTime;
	Date serviceEndTime;

	// 以下非持久字段
	String accessToken;
	long accessTokenExpiredIn;
	/**
	 * Starts empty, so until tags are added hasFuncTag is true only for an empty tag. Every set
	 * this class stores is unmodifiable, so callers of getFuncSet cannot change it.
	 */
	volatile Set<String> funcSet = Collections.emptySet();

	public String getUuid() {
		return uuid;
	}

	public String getToken() {
		return token;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public boolean isBinded() {
		return binded;
	}

	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * True only inside the account's service period.
	 */
	public boolean isAccountValid() {
		Date now = new Date();
		// Both bounds count as inside, and a missing start or end makes the account invalid. With
		// the end set to yesterday, now.after(end) is true and the result is false.
		return serviceStartTime != null && serviceEndTime != null
				&& !now.before(serviceStartTime) && !now.after(serviceEndTime);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public long getAccessTokenExpiredIn() {
		return accessTokenExpiredIn;
	}

	public void setAccessTokenExpiredIn(long accessTokenExpiredIn) {
		this.accessTokenExpiredIn = accessTokenExpiredIn;
	}

	public Set<String> getFuncSet() {
		return funcSet;
	}

	/**
	 * An empty tag needs no function, so every account has it.
	 */
	public boolean hasFuncTag(String funcTag) {
		return CommonUtils.isEmpty(funcTag) || funcSet.contains(funcTag);
	}

	public void addFuncTags(Collection<String> funcTags) {
		// Copies the current set and then swaps it in, rather than adding in place, so a reader
		// never sees a half-changed set. A null funcTags throws NullPointerException at addAll.
		Set<String> tags = new HashSet<String>(funcSet);
		tags.addAll(funcTags);
		funcSet = Collections.unmodifiableSet(tags);
	}

	public void refreshFuncTags(Collection<String> funcTags) {
		// Replaces the tags wholesale: any tag not in funcTags is dropped, and a null funcTags
		// throws NullPointerException.
		funcSet = Collections.unmodifiableSet(new HashSet<String>(funcTags));
	}

	@Override
	public String getKey() {
		return uuid;
	}

	@Override
	public String toString() {
		return "WxAccount [uuid=" + uuid + ", name=" + name + ", appId=" + appId + ", binded=" + binded
				+ ", disabled=" + disabled + ", funcSet=" + funcSet + "]";
	}
}
