/*
 * Tracks one user's conversation with an account after a rule has taken it over, holding that
 * rule, free-form attributes and an absolute expiry time in milliseconds. Expiry is set at
 * construction, pushed forward by activeSession and forced into the past by invalidateSession;
 * isExpired just compares it with the current clock.
 */
package com.melmeren.vess.wxapi.dispatch;

import com.melmeren.vess.wxapi.common.dispatch.IDispatchRule;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchSession;

import java.util.HashMap;
import java.util.Map;

public class DispatchSession implements IDispatchSession{
	
	static final long DEFAULT_TIMEOUT = 600000;  // 10分钟
	
	String sessionId;

	String accountUuid;
	
	String userOpenId;
	
	long sessionTimeout = DEFAULT_TIMEOUT;
	
	long createTime;
	
	long expiredTime;
	
	Map attributeMap = new HashMap();
	
	IDispatchRule rule;
	
	public DispatchSession(){
		createTime = System.currentTimeMillis();
		expiredTime = createTime + sessionTimeout;
	}
	
	/**
	 * A timeout of zero or less keeps the 600000 ms default, so a session created at time t
	 * expires at t + 600000 unless activated again.
	 */
	public DispatchSession(long timeout){
		if(timeout > 0){
			this.sessionTimeout = timeout;
		}
		createTime = System.currentTimeMillis();
		expiredTime = createTime + sessionTimeout;
	}
	
	@Override
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	@Override
	public String getAccountUuid() {
		return accountUuid;
	}	
	public void setAccountUuid(String accountUuid) {
		this.accountUuid = accountUuid;
	}	
	@Override
	public String getUserOpenId() {
		return userOpenId;
	}
	public void setUserOpenId(String userOpenId) {
		this.userOpenId = userOpenId;
	}	
	@Override
	public Object getAttribute(String name){
		return attributeMap.get(name);
	}
	@Override
	public void setAttribute(String name, Object value){
		attributeMap.put(name, value);
	}
	@Override
	public long getCreateTime() {
		return createTime;
	}
	@Override
	public long getExpiredTime() {
		return expiredTime;
	}
	public void setExpiredTime(long expiredTime) {
		this.expiredTime = expiredTime;
	}
	@Override
	public long getSessionTimeout(){
		return sessionTimeout;
	}
	
	@Override
	public boolean isExpired(){
		return System.currentTimeMillis() > expiredTime;
	}
	
	@Override
	public void activeSession(){		
		// Measures from now, not from the previous expiry, so each activation grants a full
		// timeout.
		expiredTime = System.currentTimeMillis() + sessionTimeout;
	}

	public void invalidateSession() {
		// Zero lies before any current clock value, so isExpired returns true from here on unless
		// activeSession is called.
		expiredTime = 0;	
	}
	
	public IDispatchRule getRule() {
		return rule;
	}

	public void setRule(IDispatchRule rule) {
		this.rule = rule;
	}
	
	@Override
	public String toString() {
		return "DispatchSession [sessionId=" + sessionId + ", accountUuid=" + accountUuid + ", userOpenId="
				+ userOpenId + ", sessionTimeout=" + sessionTimeout + ", createTime=" + createTime + ", expiredTime="
				+ expiredTime + ", attributes=" + attributeMap + "]";
	}
	
	
}
