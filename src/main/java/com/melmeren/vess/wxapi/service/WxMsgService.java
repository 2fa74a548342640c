/*
 * Saves a reply message for an account in one transaction. It records a definition row through the
 * DAO and writes the message's built content to a .xml file under the upload path. A message
 * without an id gets a generated UUID, which names both the file and the .html resource URL stored
 * in the row.
 */
package com.melmeren.vess.wxapi.service;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.cube.common.util.ResourceUtils;
import com.melmeren.cube.common.util.UUIDUtils;
import com.melmeren.cube.server.dao.IDao;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.sagahl.horn.bean.annotation.HornBeanProperties;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 微信消息服务类
 */
@Service("wxMsgService")
public class WxMsgService {
	private static final Log log = LogFactory.getLog(WxMsgService.class);

	// 上传相对目录
	public static final String MSG_SUB_PATH = "/message/";
	// 临时文件后缀
	public static final String MSG_TEMP_SUFFIX = ".xml";
	// HTML文件后缀
	public static final String MSG_HTML_SUFFIX = ".html";
	
	@Resource(name = "baseDao")
	IDao baseDao;

	@HornBeanProperties("app.upload.path")
	String uploadPath;

	@HornBeanProperties("app.upload.baseurl")
	String uploadBaseUrl;

	/**
	 * 将回复消息写入文件并保存消息定义信息
	 * 
	 * @param wxAccount
	 * @param msg
	 * @param msgDesc
	 */
	@Transactional(propagation=Propagation.REQUIRED,rollbackFor={Exception.class})
	public void insertResultMessage(WxAccount wxAccount, ResultMessage msg, String msgDesc) {
		// A null message is ignored: no row is written and no file is created.
		if (msg == null) {
			return;
		}
		
		// A generated id is written back onto msg, so the caller sees the value used.
		String uuid = msg.getMsgId();
		if (CommonUtils.isEmpty(uuid)) {
			uuid = UUIDUtils.genUUID();
			msg.setMsgId(uuid);
		}
		
		String msgType = msg.getMsgType();
		
		// 得到文件路径和URL
		String path = uploadPath + MSG_SUB_PATH;
		// Example: with base URL B and id X, the row stores B/message/X.html, while the file
		// written is the upload path followed by /message/X.xml.
		String resUrl = uploadBaseUrl + MSG_SUB_PATH + uuid + MSG_HTML_SUFFIX;
		
		File destFile = new File(path + uuid + MSG_TEMP_SUFFIX);
		
		try {
			Map params = new HashMap();
			params.put("accountUuid", wxAccount.getUuid());
			params.put("msgUuid", uuid);
			params.put("msgDesc", msgDesc);
			params.put("msgType", msgType);
			// Only the directory is stored; the file name follows from msgUuid plus .xml.
			params.put("msgFilePath", path);
			params.put("resourceUrl", resUrl);
			
			// 插入资源信息
			baseDao.insert("wxMsgService.insertMsgDefinition", params);
			
			// 写入文件: after the row, so a duplicate id keeps its file, and a failed write rolls
			// the row back
			ResourceUtils.writeString2File(msg.buildResultMessage(), destFile);
		} catch (DuplicateKeyException dke) {
			// This BizException is covered by rollbackFor, so nothing from this call is kept.
			throw new BizException("当前ID的回复消息已存在，请确认后重试", dke);
		} catch (Exception ex) {
			log.error(String.format("新建回复消息异常:acount=%s, msg=%s desc=%s", wxAccount,
					msg, msgDesc), ex);
			// Any other failure, the file write included, is logged with the account, message and
			// description and rethrown wrapped, which rolls the row back.
			throw new BizException("新建回复消息异常", ex);
		}
		
	}
}
