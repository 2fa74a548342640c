/*
 * Back-office data access for WeChat accounts through the shared DAO. It covers account and
 * dispatch-rule lookups, message logging with statistics, keyword mappings keyed by account uuid,
 * function tag and refId, and scene configurations. Methods that change keyword or scene rows
 * first check uuid and funcTag, then log the parameters and rewrap most database errors as
 * BizException. queryOrCreateStaticSceneByTag reuses an existing scene row or inserts one through
 * generateStaticSceneCfg. It then asks wxService for a QR code for the cached account, stores the
 * ticket and URL, and deletes the row again if any later step fails.
 */
package com.melmeren.vess.wxapi.service;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.cube.server.dao.IDao;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.dispatch.IDispatchSession;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.resp.QRCodeResp;
import com.melmeren.vess.wxapi.dispatch.DispatchRule;
import com.sagahl.horn.cache.CacheManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 微信开发管理服务，负责系统后台对WxAccount的管理；
 */
@Service("wxManagerService")
public class WxManagerService {
	Log log = LogFactory.getLog(WxManagerService.class);

	@Resource(name = "baseDao")
	IDao baseDao;

	@Autowired
	CacheManager cacheManager;
	
	@Resource(name = "wxService")
	WxService wxService;
	
	/**
	 * 查询微信公众账号列表;
	 * 
	 * @param params
	 * @return
	 */
	public List<WxAccount> queryAccounts(Map params) {
		return baseDao.queryForList("wxManager.queryAccounts", params);
	}
	
	public WxAccount queryAccountByUuid(String uuid) {
		return baseDao.queryForOne("wxManager.queryAccountByUuid", uuid);
	}

	/**
	 * 更新缓存中微信账号的功能;
	 * @param uuid
	 * @return
	 */
	public boolean refreshAccountFuncTags(String uuid) {
		// Reads the account from the wxAccountInfo cache, not from the database, so a uuid that is
		// not cached gives null and the overload below returns false.
		WxAccount account = (WxAccount)cacheManager.getData("wxAccountInfo", uuid);
		return refreshAccountFuncTags(account);
	}
	
	/**
	 * 更新缓存中微信账号的功能;
	 * @param account
	 * @return
	 */
	public boolean refreshAccountFuncTags(WxAccount account) {
		if (account == null) {
			return false;
		}
		
		// The tags come from the database and are handed to the cached object itself; nothing is
		// put back into the cache here.
		List<String> funcList = queryAccountFuncTagByUuid(account.getUuid());
		
		account.refreshFuncTags(funcList);
		
		return true;
	}

	public List<DispatchRule> queryDispatchRules(Map params) {
		return baseDao
				.queryForList("wxManager.queryDispatchRules", params);
	}

	public void insertMessageLog(WxAccount wxAccount, Message msg,
			IDispatchSession session) {
		// One parameter map feeds both the log insert and the stats update below, so both
		// statements see the same accountUuid and message keys.
		Map params = new HashMap();
		params.put("accountUuid", wxAccount.getUuid());
		params.put("msgId", msg.getMsgId());
		params.put("msgType", msg.getMsgType());
		params.put("fromUser", msg.getFromUserName());
		params.put("toUser", msg.getToUserName());
		// A null session is allowed and stored as a null sessionId.
		params.put("sessionId", session == null ? null : session.getSessionId());
		// The message's createTime is parsed as a Unix timestamp and stored as a formatted
		// date-time string.
		params.put("createTime", CommonUtils.formatDateTime(CommonUtils.parseUnixTimestamp(msg.getCreateTime())));
		// The stored text is the message's toString passed through bEllipsisCut with a limit of
		// 500.
		params.put("msgInfo", CommonUtils.bEllipsisCut(msg.toString(), 500));

		// 保存消息信息
		baseDao.insert("wxManager.insertMsgLog", params);
		
		// 更新统计信息;
		baseDao.update("wxManager.updateMsgStats", params);
	}
	
	/**
	 * 查询微信的媒体消息文件
	 * @param msgId
	 * @return
	 */
	public Map queryMessageMediaFile(String msgId) {
		return baseDao.queryForOne("wxManager.queryMsgMediaFileById", msgId);
	}

	/**
	 * 更新用户订阅的统计信息;
	 * @param wxAccount
	 */
	public void updateSubscribeStats(WxAccount wxAccount) {
		// Only the account uuid is sent; a null wxAccount fails here with a NullPointerException.
		baseDao.update("wxManager.updateSubscribeStats", wxAccount.getUuid());
	}
	
	/**
	 * 更新用户取消订阅的统计信息;
	 * @param wxAccount
	 */
	public void updateUnSubscribeStats(WxAccount wxAccount) {
		baseDao.update("wxManager.updateUnSubscribeStats", wxAccount.getUuid());
	}
	
	/**
	 * 查询微信的订阅回复消息
	 * @param wxAccount
	 * @return
	 */
	public Map querySubscribeResp(WxAccount wxAccount) {
		return baseDao.queryForOne("wxManager.querySubscribeResp", wxAccount.getUuid());
	}
	
	/**
	 * 查询微信的未匹配消息回复
	 * @param wxAccount
	 * @return
	 */
	public Map queryUnMatchResp(WxAccount wxAccount) {
		return baseDao.queryForOne("wxManager.queryUnMatchResp", wxAccount.getUuid());
	}
	

	public Map queryResultMsgDefById(String msgId) {
		return baseDao.queryForOne("wxManager.queryResultMsgDefById",
				msgId);
	}
	
	public String queryResultMsgXmlById(String msgId) {
		return baseDao.queryForOne("wxManager.queryResultMsgXmlById",
				msgId);
	}
	
	/**
	 * Also used by refreshAccountFuncTags to reload the tags of a cached account.
	 */
	public List<String> queryAccountFuncTagByUuid(String uuid) {
		return baseDao
				.queryForList("wxManager.queryFuncTagByUuid", uuid);
	}
	
	public Map queryFuncKeywordById(String id) {
		return baseDao
				.queryForOne("wxManager.queryFuncKeywordById", id);
	}
	
	public List<Map> queryValidFuncKeywordByUuid(String uuid) {
		return baseDao
				.queryForList("wxManager.queryValidFuncKeywordByUuid", uuid);
	}
	
	/**
	 * Shares its statement with the single-row form below; this list form passes no refId key at
	 * all.
	 */
	public List<Map> queryValidFuncKeywordsByTag(String uuid, String funcTag) {
		return baseDao
		        .queryForList("wxManager.queryValidFuncKeywordByTag", MapUtils.makeMap(
				        "accountUuid", uuid, "funcTag", funcTag));
	}
	
	public Map queryValidFuncKeywordByTag(String uuid, String funcTag, String refId) {
		return baseDao
		        .queryForOne("wxManager.queryValidFuncKeywordByTag", MapUtils.makeMap(
				        "accountUuid", uuid, "funcTag", funcTag, "refId", refId));
	}
	
	public List<Map> queryFuncKeywordsByTag(String uuid, String funcTag) {
		return baseDao
		        .queryForList("wxManager.queryFuncKeywordByTag", MapUtils.makeMap(
				        "accountUuid", uuid, "funcTag", funcTag));
	
	}
	
	/**
	 * saveOrUpdateFuncKeyword uses this to find an existing row for the same uuid, funcTag and
	 * refId, whatever its disabled flag.
	 */
	public Map queryFuncKeywordByTag(String uuid, String funcTag, String refId) {
		return baseDao
		        .queryForOne("wxManager.queryFuncKeywordByTag", MapUtils.makeMap(
				        "accountUuid", uuid, "funcTag", funcTag, "refId", refId));
	}
	
	/**
	 * 
	 * 保存或更新功能关键词映射，根据UUID、功能标识和refId判断记录是否已存在;
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @param keyword
	 * @param msgTitle
	 * @param msgImgUrl
	 * @param msgDesc
	 * @param disabled
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
	public String saveOrUpdateFuncKeyword(String uuid, String funcTag,
			String refId, String keyword, String msgTitle, String msgImgUrl,
			String msgDesc, boolean disabled) {
		
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			// These checks run before any database work. refId, msgImgUrl and msgDesc may be
			// empty.
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(keyword)) {
			throw new BizException("无效的参数，关键词不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(msgTitle)) {
			throw new BizException("无效的参数，消息标题不能为空，请更改！");
		}
		
		String id = null;
		
		Map params = new HashMap();
		params.put("accountUuid", uuid);
		params.put("funcTag", funcTag);
		params.put("refId", refId);
		params.put("keyword", keyword);
		params.put("msgTitle", msgTitle);
		params.put("msgImgUrl", msgImgUrl);
		params.put("msgDesc", msgDesc);
		// Stored as 1 or 0 here, whereas the status update methods pass the boolean itself.
		params.put("disabled", disabled ? 1 : 0);

		try {
			// 查询记录是否已存在，不管有效无效都更新，直接覆盖;
			Map keywordMap = queryFuncKeywordByTag(uuid, funcTag, refId);
			
			if (CommonUtils.isNotEmpty(keywordMap)) {
				// Reusing the existing row's ID makes the update overwrite that row instead of
				// adding a second one.
				id = MapUtils.getString(keywordMap, "ID");
				params.put("id", id);
				
				// 没有更新任何记录则视为失败;
				if (baseDao.update("wxManager.updateFuncKeywordById", params) > 0) {
					return id;
				} else {
					// This is thrown inside the try, so it reaches the generic catch below. That
					// catch logs it and throws a new BizException with the database-failure
					// message.
					throw new BizException("更新失败，记录已不存在或参数无效");
				}
			} else {
				// 插入
				return (String)baseDao.insert("wxManager.insertFuncKeyword", params);
			}
		} catch (DuplicateKeyException dke) {
			// A duplicate key from either the insert or the update becomes this user-facing
			// message. It is a BizException, which rollbackFor covers, so the transaction is
			// rolled back.
			throw new BizException("关键词已存在，请重新指定！");
		} catch (Exception ex) {
			log.error("保存FuncKeyword异常:" + params, ex);
			throw new BizException("保存失败，发生数据库操作异常");
		}

	}
	
	/**
	 * 仅用于更新关键词映射的有效或无效状态（用于停用或启用的更新）;
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @param disabled
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
	public boolean updateFuncKeywordStatus(String uuid, String funcTag,
			String refId, boolean disabled) {
		
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}

		Map params = MapUtils.makeMap(
				"accountUuid", uuid, "funcTag", funcTag, "refId", refId, "disabled", disabled);
		try {
			// Returns false, without throwing, when no row matches.
			return baseDao.update("wxManager.updateFuncKeywordStatus", params) > 0;
		} catch (Exception ex) {
			log.error("更新FuncKeyword状态异常:" + params, ex);
			throw new BizException("更新失败，发生数据库操作异常");
		}
	}
	
	/**
	 * 删除功能对应的关键词;
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
	public int deleteFuncKeyword(String uuid, String funcTag, String refId) {
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}
		
		Map params = MapUtils.makeMap(
				"accountUuid", uuid, "funcTag", funcTag, "refId", refId);
		try {
			// Returns the number of deleted rows, which is zero when nothing matches.
			return baseDao.delete("wxManager.deleteFuncKeywordByTag", params);
		} catch (Exception ex) {
			log.error("删除FuncKeyword异常:" + params, ex);
			throw new BizException("删除失败，发生数据库操作异常");
		}
	}
	
	/**
	 * 查询场景ID对应的场景配置
	 * @param uuid
	 * @param sceneId
	 * @return
	 */
	public Map querySceneCfgBySceneId(String uuid, int sceneId) {
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		// Zero and negative scene ids are rejected before the query runs.
		if (sceneId <= 0) {
			throw new BizException("无效的场景ID，场景ID必须为大于0的整数！");
		}
		
		return baseDao.queryForOne("wxManager.querySceneCfgBySceneId", MapUtils
		        .makeMap("accountUuid", uuid, "sceneId", sceneId));
	}
	
	/**
	 * 查询功能对应的场景配置
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @return
	 */
	public Map querySceneCfgByTag(String uuid, String funcTag, String refId) {
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}
		
		return baseDao
		        .queryForOne("wxManager.querySceneCfgByTag", MapUtils.makeMap(
				        "accountUuid", uuid, "funcTag", funcTag, "refId", refId));
	}
	
	/**
	 * 仅用于更新场景配置的有效或无效状态（用于停用或启用的更新）;
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @param disabled
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
	public boolean updateSceneCfgStatus(String uuid, String funcTag,
			String refId, boolean disabled) {
		
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}

		Map params = MapUtils.makeMap(
				"accountUuid", uuid, "funcTag", funcTag, "refId", refId, "disabled", disabled);
		try {
			return baseDao.update("wxManager.updateSceneCfgByTag", params) > 0;
		} catch (Exception ex) {
			log.error("更新场景配置状态异常:" + params, ex);
			throw new BizException("更新失败，发生数据库操作异常");
		}
	}
	
	/**
	 * 删除功能对应的场景配置
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @return
	 */
	@Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
	public int deleteSceneCfgByTag(String uuid, String funcTag, String refId) {
		// 参数验证
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}
		
		Map params = MapUtils.makeMap(
				"accountUuid", uuid, "funcTag", funcTag, "refId", refId);
		// Database errors are not wrapped here. This method is also called from the catch blocks
		// of queryOrCreateStaticSceneByTag, so an exception thrown here would propagate in place
		// of the one being handled.
		return baseDao.delete("wxManager.deleteSceneCfgByTag", params);
	}
	
	/**
	 * 生成场景配置信息，并返回生成的场景ID
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @return
	 */
	private synchronized int generateStaticSceneCfg(String uuid, String funcTag, String refId) {
		Map params = MapUtils.makeMap(
				"accountUuid", uuid, "funcTag", funcTag, "refId", refId);
		// Every row created here gets sceneType 0, on both insert paths below.
		params.put("sceneType", 0);
		
		// The key generated by the insert is tried first as the scene id.
		Integer sceneId = (Integer)baseDao.insert("wxManager.insertSceneCfg", params);
		
		// 如果未生成有效主键，则查询可用的场景ID
		if (sceneId == null || sceneId < 1 || sceneId > 100000) {
			sceneId = baseDao.queryForOne(
					"wxManager.queryUsableSceneIdByUuid", uuid);
			
			// No usable id in range means the scenes are full.
			if (sceneId == null || sceneId < 1 || sceneId > 100000) {
				throw new BizException("场景数已满，无法生成新的场景");
			}
			
			params.put("sceneId", sceneId);
			
			baseDao.insert("wxManager.insertSceneCfgWithSceneId", params);
		}
		
		return sceneId;
	}
	
	/**
	 * 查询或创建场景配置，如果功能标识+参数组合已存在，则返回已存在的配置;
	 * 否则生成新场景ID并保存;
	 * 
	 * @param uuid
	 * @param funcTag
	 * @param refId
	 * @return
	 */
	public Map queryOrCreateStaticSceneByTag(String uuid, String funcTag, String refId) {
		if (CommonUtils.isEmpty(uuid)) {
			throw new BizException("无效的参数，UUID不能为空，请更改！");
		}
		
		if (CommonUtils.isEmpty(funcTag)) {
			throw new BizException("无效的参数，功能标识不能为空，请更改！");
		}
		
		Map params = MapUtils.makeMap(
				"accountUuid", uuid, "funcTag", funcTag, "refId", refId);
		
		Map cfg = baseDao.queryForOne("wxManager.querySceneCfgByTag", params);
		
		// An existing config is returned, flagged IS_NEW false, without contacting the platform
		// again.
		if (cfg != null) {
			cfg.put("IS_NEW", false);
			return cfg;   // 已存在，直接返回;
		}
		
		// Allocation runs before the try below, so a failure here has no saved row to delete.
		Integer sceneId = generateStaticSceneCfg(uuid, funcTag, refId);
		
		// 做一次判断
		if (sceneId == null || sceneId < 1 || sceneId > 100000) {
			throw new BizException("场景数已满，无法生成新的场景");
		}
		
		// From here on, any failure deletes the scene config saved above, so no local scene
		// remains without a matching platform QR code: a missing cached account, a platform error
		// response, or an exception of the request (logged and rewrapped).
		try {
			// 向微信平台提交生成场景的请求
			WxAccount account = (WxAccount) cacheManager.getData(
					"wxAccountInfo", uuid);
			
			if (account == null) {
				throw new BizException("无效的用户，生成场景失败");
			}
			
			// The QR code request uses the account read from the cache, so an account missing from
			// the cache fails just above even if it exists in the database.
			QRCodeResp resp = wxService.createStaticQRCode(account, sceneId);

			// 失败场景，则删除本地配置，保证微信平台生成的场景对应本地系统
			if (resp.isError()) {
				throw new BizException("请求生成场景失败:" + resp.getErrMsg());
			}
			
			// 获取ticket及二维码地址
			String ticket = resp.getTicket();
			String qrCodeUrl = wxService.getQRCodeUrl(ticket);
			
			// 更新配置，加入ticket信息
			params.put("ticket", ticket);
			// ticket and qrCodeUrl are added to the same uuid, funcTag and refId keys, so
			// updateSceneCfgByTag writes them onto the row created above.
			params.put("qrCodeUrl", qrCodeUrl);
			
			// 更新场景配置
			baseDao.update("wxManager.updateSceneCfgByTag", params);
			
			// The row is reloaded by scene id, so the caller gets the stored row rather than the
			// parameter map.
			cfg = querySceneCfgBySceneId(uuid, sceneId);
			cfg.put("IS_NEW", true);
			
			return cfg;
		} catch (BizException bex) {
			// 删除已保存的场景配置，报错回滚;
			deleteSceneCfgByTag(uuid, funcTag, refId);
			// A BizException, whether from the checks above or from the platform response, is
			// rethrown unchanged after the cleanup.
			throw bex;
		} catch (Exception ex) {
			log.error("提交场景生成请求异常:" + params, ex);
			deleteSceneCfgByTag(uuid, funcTag, refId);
			// Any other exception loses its type here; its cause appears only in the log.
			throw new BizException("请求生成场景发生异常");
		}
	}
	
	/**
	 * 设置场景的文本消息；注意，程序不对参数做任何验证
	 * @param uuid
	 * @param sceneId
	 * @param content
	 * @param targetUrl
	 * @return
	 */
	public boolean setSceneTextMessage(String uuid, int sceneId, String content, String targetUrl) {
		Map params = new HashMap();
		params.put("accountUuid", uuid);
		params.put("sceneId", sceneId);
		// Both setters write through updateSceneMsgBySceneId. The text form sends content but no
		// title, image or description.
		params.put("msgType", "text");
		params.put("msgContent", content);
		params.put("targetUrl", targetUrl);
		
		// false means no scene row matched the uuid and sceneId.
		return baseDao.update("wxManager.updateSceneMsgBySceneId", params) > 0;
	}
	
	/**
	 * 设置场景的图文消息；注意，程序不对参数做任何验证
	 * @param uuid
	 * @param sceneId
	 * @param msgTitle
	 * @param msgImgUrl
	 * @param msgDesc
	 * @param targetUrl
	 * @return
	 */
	public boolean setSceneNewsMessage(String uuid, int sceneId, 
			String msgTitle, String msgImgUrl, String msgDesc, String targetUrl) {
		Map params = new HashMap();
		params.put("accountUuid", uuid);
		params.put("sceneId", sceneId);
		params.put("msgType", "news");
		params.put("msgTitle", msgTitle);
		params.put("msgImgUrl", msgImgUrl);
		params.put("msgDesc", msgDesc);
		params.put("targetUrl", targetUrl);
		
		// The news form sends title, image and description but no msgContent key.
		return baseDao.update("wxManager.updateSceneMsgBySceneId", params) > 0;
	}
	
}
