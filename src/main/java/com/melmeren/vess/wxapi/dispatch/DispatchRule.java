/*
 * Holds one message dispatch rule as a cache entry: its stored fields say which pack (accountUuid)
 * it belongs to, which message types it accepts, which filter bean handles a match and in what
 * order it runs. initRule must run before dispatch, because it resolves the filter bean from the
 * Spring context and parses the JSON config; until then getFilter returns null. Rules sort by
 * orderNo, so the dispatcher tries lower numbers first.
 */
package com.melmeren.vess.wxapi.dispatch;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.server.util.ContextHolder;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchFilter;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchRule;
import com.sagahl.horn.cache.CacheEntry;

import java.util.Map;

import org.springframework.context.ApplicationContext;

public class DispatchRule implements CacheEntry, Comparable<DispatchRule>, IDispatchRule{
	
	public static final int RULE_TYPE_NORMAL = 0;      //普通分配规则
	public static final int RULE_TYPE_PRE = 1;         //优先分配规则
	public static final int RULE_TYPE_SUFF = 9;        //后续分配规则
	
	String id;
	String name;
	String remark;
	int ruleType;
    /**
     * Pack key that WxMsgDispatcher groups rules by; its global packs use "0", "1" and "-1".
     */
    String accountUuid;
    /**
     * Regular expression tested with String.matches against the whole message type; an empty value
     * lets every type through.
     */
    String matchMsgType;
    String filterClass;
    String filterConfig;
    int orderNo;
    boolean disabled;
    /**
     * Checked against the account's function tags only during the normal-rule stage of dispatch.
     */
    String funcTag;
	
	@Override
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	@Override
	public int getRuleType() {
		return ruleType;
	}
	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}
	@Override
	public String getAccountUuid() {
		return accountUuid;
	}
	public void setAccountUuid(String accountUuid) {
		this.accountUuid = accountUuid;
	}
	@Override
	public String getMatchMsgType() {
		return matchMsgType;
	}
	public void setMatchMsgType(String matchMsgType) {
		this.matchMsgType = matchMsgType;
	}
	@Override
	public String getFilterClass() {
		return filterClass;
	}
	public void setFilterClass(String filterClass) {
		this.filterClass = filterClass;
	}
	@Override
	public String getFilterConfig() {
		return filterConfig;
	}
	public void setFilterConfig(String filterConfig) {
		this.filterConfig = filterConfig;
	}
	@Override
	public int getOrderNo() {
		return orderNo;
	}
	public void setOrderNo(int orderNo) {
		this.orderNo = orderNo;
	}	
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	@Override
	public String getFuncTag() {
		return funcTag;
	}
	public void setFuncTag(String funcTag) {
		this.funcTag = funcTag;
	}
	
	public void setFilter(IDispatchFilter filter) {
		this.filter = filter;
	}

	// 以下非持久字段
	IDispatchFilter filter = null;
	/**
	 * Stays null when filterConfig is empty, so a filter reading it gets null in that case.
	 */
	Map configMap = null;
	
	@Override
	public IDispatchFilter getFilter(){
		return filter;
	}
	
	@Override
	public Map getConfigMap(){
		return configMap;
	}
	
	// 初始化规则，反射获取规则执行类，并解析配置项
	public void initRule(){
		// 获取过滤器
		if(CommonUtils.isEmpty(filterClass)){
			throw new BizException("分派规则过滤器处理类未指定");
		}
		try{
			// The class name only selects the bean type; the instance comes from the Spring
			// context, so any lookup failure (unknown class, or getBean finding no matching bean)
			// is rethrown as BizException.
			Class clazz = Class.forName(filterClass);
			ApplicationContext appContext = ContextHolder.getApplicationContext();
			filter = (IDispatchFilter)appContext.getBean(clazz);
		}catch(Exception e){
			throw new BizException("分派规则过滤器处理类无效:" + filterClass, e);
		}
		if(filter == null){
			throw new BizException("未找到分派规则的过滤器处理类" + filterClass);
		}
		// 获取配置项
		if(CommonUtils.isNotEmpty(filterConfig)){
			try{
				configMap = FastJsonUtils.parseMap(filterConfig);
			}catch(Exception ex){
				throw new BizException("无效的规则过滤器配置:" + filterConfig);
			}
		}
	}

	@Override
	public int compareTo(DispatchRule o) {
		if(o == null){
			return -1;
		}
		// Ascending by orderNo: a rule with 5 against one with 10 gives -5 and sorts first; a null
		// argument yields -1, placing this rule before it.
		return this.getOrderNo() - o.getOrderNo();
	}

	@Override
	public String getKey() {
		// The rule id is the cache key.
		return id;
	}

	@Override
	public String toString() {
		return "DispatchRule [id=" + id + ", name=" + name + ", remark=" + remark + ", ruleType=" + ruleType
				+ ", accountUuid=" + accountUuid + ", matchMsgType=" + matchMsgType + ", filterClass=" + filterClass
				+ ", filterConfig=" + filterConfig + ", orderNo=" + orderNo + ", disabled=" + disabled + "]";
	}
	
	
	
	

}
