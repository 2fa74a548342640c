/*
 * Describes one dispatch rule: the account and message type it matches, the filter class and
 * configuration that handle it, and an order number.
 */
package com.melmeren.vess.wxapi.common.dispatch;

import java.util.Map;

public interface IDispatchRule {

	public String getId();
	
	public String getName();
	
	public String getRemark();
	
	public int getRuleType();
	
	public String getAccountUuid();
	
	public String getMatchMsgType();
	
	public String getFilterClass();
	
	public String getFilterConfig();
	
	public int getOrderNo();
	
	public IDispatchFilter getFilter();
	
	public Map getConfigMap();
	
	public String getKey();
	public String getFuncTag();
}
