/*
 * Conversation state for one user open id on one account, with keyed attributes and creation,
 * expiry and timeout times.
 */
package com.melmeren.vess.wxapi.common.dispatch;

public interface IDispatchSession {
	
	public String getSessionId();
	
	public String getAccountUuid();
	
	public String getUserOpenId();
	
	public long getCreateTime();
	
	public long getExpiredTime();
	
	public long getSessionTimeout();
	
	public Object getAttribute(String key);
	
	public void setAttribute(String key,Object value);
	
	public boolean isExpired();
	
	public void activeSession();
}
