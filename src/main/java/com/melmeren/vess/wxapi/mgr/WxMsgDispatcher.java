/*
 * Routes each incoming message through in-memory rule packs and per-user sessions, and keeps those
 * packs in step with the wxMsgDispatchRule cache. The build and rebuild callbacks initialise each
 * rule and sort every pack by orderNo, while refresh and remove swap single rules into or out of
 * one pack. dispatchMsg tries the pre pack "0", the sender's live session, the normal pack "1" and
 * the post pack "-1" in turn, and a ReDefineResultMessage replaces the message for later stages.
 * startSession and endSession register and drop sessions under a "userOpenId@accountUuid" key.
 */
package com.melmeren.vess.wxapi.mgr;

import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchRule;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchSession;
import com.melmeren.vess.wxapi.common.dispatch.IDispatcher;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.result.NullResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ReDefineResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.melmeren.vess.wxapi.dispatch.DispatchRule;
import com.melmeren.vess.wxapi.dispatch.DispatchSession;
import com.sagahl.horn.cache.CacheEntry;
import com.sagahl.horn.cache.CacheManager;
import com.sagahl.horn.cache.PostCacheBuilded;
import com.sagahl.horn.cache.PostCacheRefreshed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

@Component("wxMsgDispatcher")
@DependsOn("contextHolder")
public class WxMsgDispatcher implements IDispatcher, PostCacheBuilded, PostCacheRefreshed{

	private static final Log log = LogFactory.getLog(WxMsgDispatcher.class);

	public static final String PRE_GLOBAL_RULE_UUID = "0";  // 前置全局规则uuid
	
	public static final String NORMAL_GLOBAL_RULE_UUID = "1";  // 一般全局规则uuid
	
	public static final String POST_GLOBAL_RULE_UUID = "-1";  // 后置全局规则uuid
	
	/**
	 * dispatchMsgBySession rebuilds the key from the message sender and account uuid, so a session
	 * is found only if it was started with the sender's open id.
	 */
	Map<String, DispatchSession> sessionMap = new ConcurrentHashMap();  // 会话列表

	/**
	 * Keyed by rule accountUuid; each list holds only rules whose initRule succeeded.
	 */
	Map<String, List<DispatchRule>> ruleMap = new ConcurrentHashMap();  // 分配规则列表
	
	boolean bInit = false;
    
	volatile boolean senderReady = false;
    
	@Autowired
	CacheManager cacheManager;
	
	/**
	 * 全部缓存加载完成的处理
	 */
	@Override
	public void afterCacheBuild() {
		// Only the first call builds; after that, ruleMap changes only through the rebuild,
		// refresh and remove callbacks.
		if(bInit){
			return;
		}
    	log.info("开始初始化消息分配规则...");
    	// 初始化规则缓存
    	List<DispatchRule> ruleList = cacheManager.getDatas("wxMsgDispatchRule");
    	if(ruleList != null) {
    		for(DispatchRule rule: ruleList){
    			if(!rule.isDisabled()){
		    		List<DispatchRule> rulePack = ruleMap.get(rule.getAccountUuid());
		    		// The pack is created before initRule runs, so an account whose only rule
		    		// fails still ends up with an empty list.
		    		if(rulePack == null){
		    			rulePack = new ArrayList();
		    			ruleMap.put(rule.getAccountUuid(), rulePack);
		    		}
		    		try{
		    			rule.initRule();
		    			rulePack.add(rule);
		    		}catch(Exception ex){
		    			log.error("初始化消息分配规则失败,该规则暂时禁用:" + rule, ex);
		    			// The flag is set on the cached object, so any later pass over that same
		    			// object skips it.
		    			rule.setDisabled(true);
		    		}
    			}
    		}
    	}
    	int totalSize = 0;
    	// 对所有规则进行排序
    	for(List<DispatchRule> rulePack: ruleMap.values()){
    		totalSize += rulePack.size();
    		Collections.sort(rulePack);
    	}
    	log.info("成功初始化消息分配规则数:" + totalSize);        
        bInit = true;   	
	}

	/**
	 * 全部缓存重新加载完成
	 */
	@Override
	public void afterCacheRebuild(String cacheName) {
		if(!"wxMsgDispatchRule".equals(cacheName)){
			return;
		}
		// Builds into a separate map and swaps it in with one assignment, so dispatch keeps
		// reading the old complete map until the new one is ready.
		Map<String, List<DispatchRule>> tmpRuleMap = new ConcurrentHashMap();
    	log.info("开始更新消息分配规则...");
    	// 初始化规则缓存
    	List<DispatchRule> ruleList = cacheManager.getDatas("wxMsgDispatchRule");
    	if(ruleList != null) {
	    	for(DispatchRule rule: ruleList){
	    			if(!rule.isDisabled()){
			    		List<DispatchRule> tmpRulePack = tmpRuleMap.get(rule.getAccountUuid());
			    		if(tmpRulePack == null){
			    			tmpRulePack = new ArrayList();
			    			tmpRuleMap.put(rule.getAccountUuid(), tmpRulePack);
			    		}
			    		try{
			    			rule.initRule();
			    			tmpRulePack.add(rule);
			    		}catch(Exception ex){
			    			log.error("初始化消息分配规则失败,该规则暂时禁用:" + rule, ex);
			    			rule.setDisabled(true);
			    		}
	    			}
	    		}
	    	}
		
    	int totalSize = 0;
    	// 对所有规则进行排序
    	for(List<DispatchRule> rulePack: tmpRuleMap.values()){
    		totalSize += rulePack.size();
    		Collections.sort(rulePack);
    	}
    	
    	// 更新内部缓存
    	ruleMap = tmpRuleMap;
    	
    	log.info("成功更新消息分配规则数:" + totalSize);        
	}

	 /**
	  * 在缓存数据更新完成后的触发处理
	  * @param cacheName 缓存名称
	  * @param key 变更记录键
	  * @param replaceEntry 替换前的记录
	  * @param newEntry 替换后的记录
	  */
	@Override
	public void afterCacheRefresh(String cacheName, String key, CacheEntry replaceEntry, CacheEntry newEntry){
		if(!"wxMsgDispatchRule".equals(cacheName)){
			return;
		}else if(newEntry == null){
			return;
		}
			
		// replaceEntry may be null for a newly added rule; then nothing is dropped from the pack
		// and the new rule is simply added.
		IDispatchRule oldRule = (IDispatchRule)replaceEntry;
		DispatchRule newRule = (DispatchRule)newEntry;
		// a rule moved to another pack leaves its former one
		if(oldRule != null && !newRule.getAccountUuid().equals(oldRule.getAccountUuid())){
			afterCacheEntryRemove(cacheName, key, replaceEntry);
		}
		// 重新构建缓存
		List<DispatchRule> tmpPack = new ArrayList();
		// Builds a fresh list instead of editing the shared one: every rule except the one with
		// the old id is copied, the new version is added, and one put replaces the pack.
		List<DispatchRule> rulePack = ruleMap.get(newRule.getAccountUuid());
		if(rulePack != null){
			for(int i=0; i<rulePack.size(); i++){
				DispatchRule tmpRule = rulePack.get(i);
				if(oldRule != null && tmpRule.getId().equals(oldRule.getId())){
					log.info("源消息分配规则已移除:" + oldRule);
				}else{
					tmpPack.add(tmpRule);
				}
			}
		}
		// Sorting runs whenever the new rule arrives enabled; the copied rules are already in
		// order, so a disabled new rule is just left out.
		if(!newRule.isDisabled()){
			try{
				newRule.initRule();
				tmpPack.add(newRule);
				log.info("新消息分配规则已替换:" + newRule);
			}catch(Exception ex){
				log.error("新消息分配规则初始化失败,该规则暂时禁用:" + newRule, ex);
				newRule.setDisabled(true);
			}
			Collections.sort(tmpPack);
		}
		ruleMap.put(newRule.getAccountUuid(), tmpPack);	
	}

	 /**
	  * 缓存记录删除后的触发处理
	  * @param cacheName 缓存名称
	  * @param key 删除记录键
	  * @param removeEntry 删除记录
	  */	 
	@Override
	public void afterCacheEntryRemove(String cacheName, String key, CacheEntry removeEntry) {
		if(!"wxMsgDispatchRule".equals(cacheName)){
			return;
		}else if(removeEntry == null){
			return;
		}
		IDispatchRule rule = (IDispatchRule)removeEntry;
		// 重新构建缓存
		List<DispatchRule> tmpPack = new ArrayList();
		List<DispatchRule> rulePack = ruleMap.get(rule.getAccountUuid());
		if(rulePack != null){
			for(int i=0; i<rulePack.size(); i++){
				DispatchRule tmpRule = rulePack.get(i);
				if(tmpRule.getId().equals(rule.getId())){
					log.info("源消息分配规则已移除:" + rule);
				}else{
					tmpPack.add(tmpRule);
				}
			}
			// The pack is replaced only if it existed; removing a rule for an unknown account
			// changes nothing.
			ruleMap.put(rule.getAccountUuid(), tmpPack);				
		}
	}

	/**
	 * 启动一个会话,不指定会话超时时间(使用会话缺省的超时时间)
	 * @param rule 创建会话的分配规则
	 * @param wxAccountUuid 公众号
	 * @param userOpenId 用户
	 * @return DispatchSession
	 */
	public DispatchSession startSession(IDispatchRule rule, String wxAccountUuid, String userOpenId) throws Exception{		
		return startSession(rule, wxAccountUuid, userOpenId, 0);
	}
	
	/**
	 * 启动一个会话,指定会话超时时间
	 * @param rule 创建会话的分配规则
	 * @param wxAccountUuid 公众号
	 * @param userOpenId 用户
	 * @return DispatchSession
	 */	
	@Override
	public DispatchSession startSession(IDispatchRule rule, String wxAccountUuid, String userOpenId, long timeout) throws Exception{
		if(rule == null){
			throw new Exception("会话的DispatchRule不能为空 ");
		}
		// Starting a second session for the same user and account replaces the first in the map.
		String sessionId = userOpenId + "@" + wxAccountUuid;
		DispatchSession session = new DispatchSession(timeout);
		session.setSessionId(sessionId);
		session.setAccountUuid(wxAccountUuid);
		session.setUserOpenId(userOpenId);
		session.setRule(rule);
		sessionMap.put(sessionId, session);
		return session;
	}

	/**
	 * 取消一个会话 
	 * @param session 会话
	 */
	@Override
	public void endSession(IDispatchSession session){
		if(session == null){
			return;
		}
		endSession(session.getAccountUuid(), session.getUserOpenId());
	}
	
	/**
	 * 取消一个会话 
	 * @param wxAccountUuid 公众号
	 * @param userOpenId 用户
	 */
	public void endSession(String wxAccountUuid, String userOpenId){
		String sessionId = userOpenId + "@" + wxAccountUuid;
		DispatchSession session = sessionMap.get(sessionId);
		if(session != null){
			// Invalidating as well as removing means code still holding this session object sees
			// isExpired true.
			session.invalidateSession();
		}
		sessionMap.remove(sessionId);
	}
	
	/**
	 * 消息分配处理
	 * 
	 *  1 首先匹配全局前置规则，如果均不能成功消费此消息，转到步骤2
	 *  
	 *  2 接着以用户标识匹配对应的会话，如果该会话存在，进行处理，这阶段没有处理或不存在会话，转步骤3 
	 *  
	 *  3 接着匹配全局一般性规则，如果均不能成功消费此消息，转到步骤4
	 *  
	 *  4 最后匹配全局后置规则，还不满足，无奈丢弃
	 *
	 *  原理上仍然是按照上面的四个步骤分别进行匹配，但实际上，可能是先进行匹配行为，还是进行会话处理，
	 *  需要根据规则的内容自己判定，因为规则的处理器（Filter）自身可以在处理逻辑中设定判断根据，
	 *  如果没有处理，则丢给下一步，这样按照单个规则处理链的一致性，实现了用户定制的全局处理优先级
	 *  （优先会话，优先行为）
	 *  
	 * @param wxAccount 公众号
	 * @param msg 消息
	 * @return
	 * 		若成功处理，则会有一个处理后的返回结果（文本、图文、返回空不处理给公众号留空）
	 * 		若不能处理，则返回NullResultMessage
	 */
	public ResultMessage dispatchMsg(WxAccount wxAccount, Message msg){
		// 第一阶段，匹配前置全局规则
		ResultMessage result = dispatchMsgByRulePack(ruleMap.get(PRE_GLOBAL_RULE_UUID), wxAccount, msg, false);
		// 如果上面返回的是ReDefineResultMessage，则采用重新定义的消息继续
		if(result == null || result instanceof ReDefineResultMessage){
			// A non-null result here must be a ReDefineResultMessage, so the cast holds; the pre
			// stage's redefined message becomes the session stage's input.
			if(result != null){
				msg = ((ReDefineResultMessage) result).getReDefineMessage();
			}			
			// 第二阶段，匹配会话			
			result = dispatchMsgBySession(wxAccount, msg);	
		}
		int loopCount = 0;  // 最多只能重复一次
		// 如果上面返回的是ReDefineResultMessage，则采用重新定义的消息继续
		do{
			// Stages 3 and 4 run only while the result is null or redefined, and only the normal
			// stage checks function tags. Example: post rules return a ReDefineResultMessage;
			// loopCount becomes 1, so stages 3 and 4 rerun with the redefined message; afterwards
			// loopCount is 2 and the loop ends, returning a still-redefined result as is.
			if(result == null || result instanceof ReDefineResultMessage){
				if(result != null){
					msg = ((ReDefineResultMessage) result).getReDefineMessage();
				}			
				// 第三阶段，匹配一般性规则
				result = dispatchMsgByRulePack(ruleMap.get(NORMAL_GLOBAL_RULE_UUID), wxAccount, msg, true);
			}
			// 上面返回的是ReDefineResultMessage，则采用重新定义的消息继续	
			if(result == null || result instanceof ReDefineResultMessage){
				if(result != null){
					msg = ((ReDefineResultMessage) result).getReDefineMessage();
				}			
				// 第四阶段，匹配后置规则
				result = dispatchMsgByRulePack(ruleMap.get(POST_GLOBAL_RULE_UUID), wxAccount, msg, false);				
			}
			loopCount++;
		}while(result instanceof ReDefineResultMessage && loopCount == 1);
		
		if(result == null){
			// An unhandled message yields NullResultMessage rather than null.
			result = NullResultMessage.get();
		}
		return result;
	}
		
	/**
	 * 按对应会话进行分配
	 * @param wxAccount 公众号
	 * @param msg 消息
	 */
	private ResultMessage dispatchMsgBySession(WxAccount wxAccount, Message msg){
		String sessionId = msg.getFromUserName() + "@" + wxAccount.getUuid();
		DispatchSession session = sessionMap.get(sessionId);
		// Expired sessions are removed on lookup; the two-argument remove deletes the entry only
		// if it is still this object, so a session started meanwhile under the same key survives.
		// An expired session yields null.
		if(session != null && session.isExpired()){
			sessionMap.remove(sessionId, session);
		}else if(session != null){
			// The stored rule is cast to DispatchRule, so startSession must be given that concrete
			// type.
			DispatchRule rule = (DispatchRule)session.getRule();
			if(rule != null){
				// 判断消息是否匹配分配规则				
				if(CommonUtils.isEmpty(rule.getMatchMsgType()) || msg.getMsgType().matches(rule.getMatchMsgType())){
					try{
						return rule.getFilter().dispatch(this, rule, wxAccount, msg, session);
					}catch(Exception ex){
						// A filter exception is logged and treated like no result, so the message
						// moves on to the later stages.
						log.error(String.format("执行处理器%s发生异常wxAccount=%s, msg=%s, session=%s", rule, wxAccount, msg, session), ex);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 按对应规则组进行分配
	 * @param wxAccount 公众号
	 * @param msg 消息
	 * @param checkTag 是否校验公众号信息享有的功能标签
	 */		
	private ResultMessage dispatchMsgByRulePack(List<DispatchRule> rulePack, WxAccount wxAccount, Message msg, boolean checkTag){
		if(log.isDebugEnabled()){
			System.out.println(">>>>> checkTag wxAccountFunc=" + wxAccount.getFuncSet());
		}
		if(rulePack != null){
			IDispatchRule rule = null;		
			for(int i=0; i<rulePack.size(); i++){
				rule = rulePack.get(i);
				// A rule is tried when the tag check passes (or checkTag is false) and its
				// matchMsgType is empty or matches the whole type; for example the pattern
				// "text|image" accepts "text" but not "textx".
				if(rule != null 
						&& (!checkTag || wxAccount.hasFuncTag(rule.getFuncTag())) 
						&& (CommonUtils.isEmpty(rule.getMatchMsgType()) || msg.getMsgType().matches(rule.getMatchMsgType()))){
					if(log.isDebugEnabled()){
						System.out.println(">>>>> dispatch " + rule);
					}
					try{
						// Pack rules get a null session; only dispatchMsgBySession passes one.
						ResultMessage result = rule.getFilter().dispatch(this, rule, wxAccount, msg, null);
						if(result == null){  // 如果规则的处理器返回空，则继续寻找下一个规则
							continue;
						}						
						return result;  // 规则只要返回有效处理结果，则直接返回
					}catch(Exception ex){
						// An exception from one filter is logged and the loop continues with the
						// next rule.
						log.error(String.format("执行处理器%s发生异常wxAccount=%s, msg=%s", rule, wxAccount, msg), ex);
					}
				}
			}
		}
		// Null tells dispatchMsg that no rule in this pack, or no pack for the key, produced a
		// result.
		return null;
	}
}
