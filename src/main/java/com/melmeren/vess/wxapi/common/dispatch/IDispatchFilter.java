/*
 * Handles one message matched by a rule and returns the reply; the dispatcher and session are
 * passed in so it can work with conversation sessions.
 */
package com.melmeren.vess.wxapi.common.dispatch;

import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;

public interface IDispatchFilter {
	
	public ResultMessage dispatch(IDispatcher dispatcher, IDispatchRule rule, WxAccount account, Message msg, IDispatchSession session);
}
