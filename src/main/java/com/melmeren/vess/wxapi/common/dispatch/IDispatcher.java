/*
 * Opens and closes dispatch sessions for a user of an account; one start overload also takes an
 * explicit timeout.
 */
package com.melmeren.vess.wxapi.common.dispatch;

public interface IDispatcher {
	
	public IDispatchSession startSession(IDispatchRule rule,String wxAccountUuid,String openId) throws Exception;
	public IDispatchSession startSession(IDispatchRule rule,String wxAccountUuid,String openId,long sessionTimeout) throws Exception;
	public void endSession(IDispatchSession session);
	public void endSession(String wxAccountUuid,String openId);
}
