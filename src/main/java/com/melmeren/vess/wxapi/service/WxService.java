/*
 * Wraps calls to the WeChat official-account API, each of which needs an access token for the
 * given account. Tokens come from getAccessToken, which, depending on the sys.singleton property,
 * either caches the token on the WxAccount object in memory or shares it across instances through
 * database rows guarded by an update lock. Every API wrapper gets a token, makes one request
 * through WxRequestUtils, and if the response carries code 42001 it forces a fresh token and
 * repeats the request exactly once. importMessageMedia chains downloadMedia with logMediaFile to
 * save an incoming message's media under the upload path and record it in the database.
 */
package com.melmeren.vess.wxapi.service;

import com.melmeren.cube.client.mgr.SysParamMgr;
import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.server.dao.IDao;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.service.IWxService;
import com.melmeren.vess.wxapi.common.vo.msg.ImageMessage;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.msg.VideoMessage;
import com.melmeren.vess.wxapi.common.vo.msg.VoiceMessage;
import com.melmeren.vess.wxapi.common.vo.resp.BaseResp;
import com.melmeren.vess.wxapi.common.vo.resp.GroupListResp;
import com.melmeren.vess.wxapi.common.vo.resp.MediaResp;
import com.melmeren.vess.wxapi.common.vo.resp.MenuInfo;
import com.melmeren.vess.wxapi.common.vo.resp.MenuListResp;
import com.melmeren.vess.wxapi.common.vo.resp.NewGroupResp;
import com.melmeren.vess.wxapi.common.vo.resp.QRCodeResp;
import com.melmeren.vess.wxapi.common.vo.resp.TokenResp;
import com.melmeren.vess.wxapi.common.vo.resp.UserInGroupResp;
import com.melmeren.vess.wxapi.common.vo.resp.UserInfoResp;
import com.melmeren.vess.wxapi.common.vo.resp.UserListResp;
import com.melmeren.vess.wxapi.util.WxRequestUtils;
import com.sagahl.horn.bean.annotation.HornBeanProperties;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("wxService")
public class WxService implements IWxService {
    private static final Log log = LogFactory.getLog(WxService.class);

    /**
     * Every wrapper compares the response's error code with this value to decide whether to force
     * a token refresh and repeat the request once.
     */
    public static final String CODE_ACCESS_TOKEN_TIMEOUT = "42001";    //access_token 超时

    /**
     * Selects the token strategy: true keeps the token on the WxAccount object in this process,
     * false shares it through the database. The initializer is only the default until the property
     * is injected.
     */
    @HornBeanProperties("sys.singleton")
    boolean sysSingleton = true;

    /**
     * Local root directory for downloaded message media; importMessageMedia appends a per-type
     * sub-path such as /media/image/ to it.
     */
    @HornBeanProperties("app.upload.path")
    String uploadPath;

    /**
     * URL prefix matching uploadPath; the same sub-path and the file name are appended to it, so
     * the returned URL points at the saved file.
     */
    @HornBeanProperties("app.upload.baseurl")
    String uploadBaseUrl;

    @Autowired
    SysParamMgr sysParamMgr;

    /**
     * Runs the named statements used here: the weixin.* statements that read, lock and store
     * shared tokens, and wxManager.insertMsgMediaFile for the media log.
     */
    @Resource(name = "baseDao")
    IDao baseDao;

    /**
     * 获取当前账号的AccessToken
     */
    @Override
    public String getAccessToken(WxAccount wxAccount) {
    	// The public entry never forces a refresh. A null account yields null rather than an
    	// exception, and any later request made with that null token goes to the API as is.
    	if(wxAccount == null)return null;
    	if(!sysSingleton) {
    		return getMultipleAccessToken(wxAccount, false);
    	}else {
    		return getSingletonAccessToken(wxAccount, false);
    	}
    }

    /**
     * 获取当前账号的AccessToken
     * @param wxAccount current account
     * @param isOverdue whether refresh token or not
     * @return AccessToken
     */
    private String getAccessToken(WxAccount wxAccount, boolean isOverdue) {
    	// Private overload used by the wrappers; isOverdue=true skips any cached or stored token
    	// and always goes to the API for a new one.
    	if(wxAccount == null)return null;
    	if(!sysSingleton) {
    		return getMultipleAccessToken(wxAccount, isOverdue);
    	}else {
    		return getSingletonAccessToken(wxAccount, isOverdue);
    	}
    }

    /*
	 * 获取微信AccessToken，缓存在账号对象中
	 */
	private String getSingletonAccessToken(WxAccount wxAccount, boolean isOverdue) {
		// The cached token is reused only when no refresh is forced, it is non-empty, and the
		// current time is still before the stored expiry in milliseconds.
		if (!isOverdue && CommonUtils.isNotEmpty(wxAccount.getAccessToken())
		        && System.currentTimeMillis() < wxAccount.getAccessTokenExpiredIn()) {
			return wxAccount.getAccessToken();
		}
		TokenResp resp = WxRequestUtils.getAccessToken(wxAccount.getAppId(), wxAccount.getAppSecret());
		if (!resp.isError()) {
			String token = resp.getAccessToken();
			wxAccount.setAccessToken(token);
			// The expiry is shortened by 120 seconds and converted to milliseconds. For example,
			// expires_in 7200 gives now + 7080 * 1000 ms, so the token is renewed two minutes
			// before the server would reject it.
			wxAccount.setAccessTokenExpiredIn(System.currentTimeMillis() + (resp.getTokenExpiresIn() - 120) * 1000);
			return token;
		} else {
			// On an API error the cached token and expiry are left untouched, and the caller
			// receives a BizException naming the app id and the error code and message.
			log.error(String.format("获取(%s)的AccessToken发生错误%s:%s", wxAccount, resp.getErrCode(), resp.getErrMsg()));
			throw new BizException("获取(%s)AccessToken失败:%s:%s", wxAccount.getAppId(), resp.getErrCode(),
			        resp.getErrMsg());
		}
	}

    /*
	 * 获取微信AccessToken，通过数据库锁在多个实例间共享
	 */
	private String getMultipleAccessToken(WxAccount wxAccount, boolean isOverdue) {
		// Loops until a token is read from the database or fetched by this instance. Only the
		// instance that wins the update lock calls the API; the others sleep and poll again.
		String token = null;
		int count = 0;
		// The attempt limit defaults to 50; a value of 0 makes the loop retry without limit. With
		// the default 1000 ms wait, a caller that never gets a token waits about 50 seconds before
		// timing out.
		int maxCount = sysParamMgr.getIntSysParamValue("MAX_RETRY_GET_ACCESS_TOKEN", 50);
		do {
			count++;
			if (!isOverdue) {
				// When a refresh is forced, this query is skipped on every pass. The caller then
				// leaves the loop only by winning the lock itself, even if another instance has
				// already stored a new token.
				token = baseDao.queryForOne("weixin.queryValidAccessToken", wxAccount.getUuid());
			}
			if (CommonUtils.isEmpty(token)) {
				// A positive affected-row count is taken as holding the update lock for this
				// account's row; zero means another instance holds it, so this one waits instead.
				int ret = baseDao.update("weixin.lockUpdateAccessToken", wxAccount.getUuid());
				if (ret > 0) {    //acquired the update lock
					try {
						TokenResp resp = WxRequestUtils.getAccessToken(wxAccount.getAppId(), wxAccount.getAppSecret());
						if (!resp.isError()) {
							token = resp.getAccessToken();
							// The uuid is added to the response map so that one statement can
							// locate the account row, store the new token data and release the
							// lock together.
							resp.put("uuid", wxAccount.getUuid());
							baseDao.update("weixin.unlockAndUpdateAccessToken", resp);
						} else {
							log.error(String.format("获取(%s)的AccessToken发生错误%s:%s", wxAccount, resp.getErrCode(), resp.getErrMsg()));
							// The lock is released on an error response so other instances are not
							// blocked. The token stays null, so the loop tries again.
							baseDao.update("weixin.unlockUpdateAccessToken", wxAccount.getUuid());
						}
					} catch (Throwable t) {
						log.error("获取AccessToken异常:" + wxAccount, t);
						// Any exception during the fetch also releases the lock. The failure is
						// only logged; the loop keeps retrying until the attempt limit.
						baseDao.update("weixin.unlockUpdateAccessToken", wxAccount.getUuid());
					}
				} else {    //release CPU and wait next retry
					try {
						// The wait is read again on each pass (default 1000 ms). An interrupt is
						// swallowed and simply starts the next attempt early.
						long waitMs = sysParamMgr.getIntSysParamValue("ACCESS_TOKEN_RETRY_WAIT_MS", 1000);
						Thread.sleep(waitMs);
					} catch (InterruptedException e) {    //skip for next retry
					}
				}
			}
		} while (CommonUtils.isEmpty(token) && (maxCount == 0 || count < maxCount));
		// The loop ends with either a token or exhausted attempts; an empty token at this point
		// becomes a timeout BizException.
		if (CommonUtils.isNotEmpty(token)) {
			return token;
		} else {
			throw new BizException("获取AccessToken超时");
		}
	}

	/**
	 * 发送客服消息
	 *
	 * @param wxAccount current account
	 * @param msgJson   消息 Json格式字符串
	 */
	@Override
	public BaseResp sendCustomerMsg(WxAccount wxAccount, String msgJson) {
		// The flag starts false, so the first pass may reuse a cached or stored token.
		boolean isAccessTokenOverdue = false;
		BaseResp resp = null;
		do {
			String token = getAccessToken(wxAccount, isAccessTokenOverdue);
			resp = WxRequestUtils.sendCustomerMsg(token, msgJson);
			// On the first pass the flag becomes true only for code 42001, which triggers a second
			// pass with a forced refresh. On the second pass it is always reset to false, so at
			// most two requests are sent, and the second response is returned even if it is also
			// 42001.
			isAccessTokenOverdue = !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
		} while (isAccessTokenOverdue);
		return resp;
	}

    /**
     * 上传多媒体信息到微信服务器
     *
     * @param wxAccount current account
     * @param type      类型 image/voice/video/thumb
     * @param file      文件对象
     * @return MediaResp微信返回结果
     * @see MediaResp
     */
    @Override
    public MediaResp uploadMedia(WxAccount wxAccount, String type, File file) {
        // Same two-pass token pattern as sendCustomerMsg. The type string and file are passed
        // unchanged to the upload request.
        boolean isAccessTokenOverdue = false;
        MediaResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.uploadMedia(token, type, file);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 上传图片到微信服务器
     *
     * @param wxAccount current account
     * @param file      文件对象
     * @return MediaResp微信返回结果
     * @see MediaResp
     */
    @Override
    public MediaResp uploadImage(WxAccount wxAccount, File file) {
        // Fixes the media type to image; the other upload helpers differ only in the type string
        // they pass.
        return uploadMedia(wxAccount, "image", file);
    }

    /**
     * 上传语音到微信服务器
     *
     * @param wxAccount current account
     * @param file      文件对象
     * @return MediaResp微信返回结果
     * @see MediaResp
     */
    @Override
    public MediaResp uploadVoice(WxAccount wxAccount, File file) {
        // Uses the voice type string with the shared uploadMedia retry logic.
        return uploadMedia(wxAccount, "voice", file);
    }

    /**
     * 上传视频到微信服务器
     *
     * @param wxAccount current account
     * @param file      文件对象
     * @return MediaResp微信返回结果
     * @see MediaResp
     */
    @Override
    public MediaResp uploadVedio(WxAccount wxAccount, File file) {
        // Passes the type string video even though the method name is spelled uploadVedio.
        return uploadMedia(wxAccount, "video", file);
    }

    /**
     * 上传缩略图到微信服务器
     *
     * @param wxAccount current account
     * @param file      文件对象
     * @return MediaResp微信返回结果
     * @see MediaResp
     */
    @Override
    public MediaResp uploadThumb(WxAccount wxAccount, File file) {
        // Thumbnails go through the same upload path with type thumb.
        return uploadMedia(wxAccount, "thumb", file);
    }

    /**
     * 获取微信用户的基本信息
     *
     * @param wxAccount current account
     * @param openId    微信用户openId
     * @return UserInfoResp微信返回结果
     * @see UserInfoResp
     */
    @Override
    public UserInfoResp getUserInfo(WxAccount wxAccount, String openId) {
        // Same pattern; the openId selects the follower whose profile is requested.
        boolean isAccessTokenOverdue = false;
        UserInfoResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.getUserInfo(token, openId);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 获取微信用户列表
     *
     * @param wxAccount current account
     * @param nextOpenId 默认传null
     * @return UserListResp微信返回结果
     * @see UserListResp
     */
    @Override
    public UserListResp getUserList(WxAccount wxAccount, String nextOpenId) {
        // A null nextOpenId is passed through unchanged, which the doc comment gives as the
        // default for the first page.
        boolean isAccessTokenOverdue = false;
        UserListResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.getUserList(token, nextOpenId);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 获取微信分组列表
     *
     * @param wxAccount current account
     * @return GroupListResp微信返回结果
     * @see GroupListResp
     */
    @Override
    public GroupListResp getGroupList(WxAccount wxAccount) {
        // Same pattern; the request needs only the token.
        boolean isAccessTokenOverdue = false;
        GroupListResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.getGroupList(token);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 新建微信分组
     *
     * @param wxAccount current account
     * @param groupName 新分组名称
     * @return NewGroupResp微信返回结果
     * @see NewGroupResp
     */
    @Override
    public NewGroupResp createGroup(WxAccount wxAccount, String groupName) {
        // The one repeat after 42001 means the create request can be sent twice, once with the
        // stale token and once with the fresh one.
        boolean isAccessTokenOverdue = false;
        NewGroupResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.createGroup(token, groupName);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 修改分组名称
     *
     * @param wxAccount current account
     * @param groupId   组id
     * @param groupName 组新名称
     * @return BaseResp微信返回结果
     * @see BaseResp
     */
    @Override
    public BaseResp updateGroup(WxAccount wxAccount, int groupId, String groupName) {
        // Same pattern; the group id and new name are passed unchanged.
        boolean isAccessTokenOverdue = false;
        BaseResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.updateGroup(token, groupId, groupName);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 获取用户所在组
     *
     * @param wxAccount current account
     * @param openId    微信用户openId
     * @return UserInGroupResp微信返回结果
     * @see UserInGroupResp
     */
    @Override
    public UserInGroupResp getUserGroupId(WxAccount wxAccount, String openId) {
        // Same pattern, asking which group the given openId belongs to.
        boolean isAccessTokenOverdue = false;
        UserInGroupResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.getUserGroupId(token, openId);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 修改用户所在组
     *
     * @param wxAccount current account
     * @param openId    微信用户openId
     * @param groupId   目标组id
     * @return BaseResp微信返回结果
     * @see BaseResp
     */
    @Override
    public BaseResp changeUserGroup(WxAccount wxAccount, String openId, int groupId) {
        // Same pattern; it moves the openId to the target group id.
        boolean isAccessTokenOverdue = false;
        BaseResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.changeUserGroup(token, openId, groupId);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 获取微信菜单
     *
     * @param wxAccount current account
     * @return MenuListResp微信返回结果
     * @see MenuListResp
     */
    @Override
    public MenuListResp getMenus(WxAccount wxAccount) {
        // Same pattern; the current menu configuration is returned in MenuListResp.
        boolean isAccessTokenOverdue = false;
        MenuListResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.getMenus(token);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 按照json结构创建微信菜单
     *
     * @param wxAccount current account
     * @param json      json结构体
     * @return BaseResp微信返回结果
     * @see BaseResp
     */
    @Override
    public BaseResp createMenus(WxAccount wxAccount, String json) {
        // Takes a ready-made JSON menu body; the overload below builds the request from MenuInfo
        // objects instead.
        boolean isAccessTokenOverdue = false;
        BaseResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.createMenus(token, json);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 按照菜单列表创建微信菜单
     *
     * @param wxAccount current account
     * @param menus     menuinfo list
     * @return BaseResp微信返回结果
     * @see BaseResp
     */
    @Override
    public BaseResp createMenus(WxAccount wxAccount, List<MenuInfo> menus) {
        // Same pattern; the menus list is handed to WxRequestUtils for serialization.
        boolean isAccessTokenOverdue = false;
        BaseResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.createMenus(token, menus);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 删除微信菜单
     *
     * @param wxAccount current account
     * @return BaseResp微信返回结果
     * @see BaseResp
     */
    @Override
    public BaseResp deleteMenus(WxAccount wxAccount) {
        // Same pattern; only the token is sent.
        boolean isAccessTokenOverdue = false;
        BaseResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.deleteMenus(token);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 创建临时性二维码
     *
     * @param wxAccount current account
     * @param sceneId   二维码参数ID
     * @return QRCodeResp微信返回结果
     * @see QRCodeResp
     */
    @Override
    public QRCodeResp createTempQRCode(WxAccount wxAccount, int sceneId) {
        // The scene id is passed unchanged for a temporary QR code.
        boolean isAccessTokenOverdue = false;
        QRCodeResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.createTempQRCode(token, sceneId);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 创建静态二维码
     *
     * @param wxAccount current account
     * @param sceneId   二维码参数ID
     * @return QRCodeResp微信返回结果
     * @see QRCodeResp
     */
    @Override
    public QRCodeResp createStaticQRCode(WxAccount wxAccount, int sceneId) {
        // Same pattern for a permanent QR code, again taking only the scene id.
        boolean isAccessTokenOverdue = false;
        QRCodeResp resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.createStaticQRCode(token, sceneId);
            isAccessTokenOverdue =
                    !isAccessTokenOverdue ? CODE_ACCESS_TOKEN_TIMEOUT.equals(resp.getErrCode()) : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 获得并显示二维码图片
     *
     * @param ticket 二维码Ticket
     * @return 二维码图片URL
     */
    @Override
    public String getQRCodeUrl(String ticket) {
        // Needs no token or account; the ticket alone determines the image URL.
        return WxRequestUtils.getQRCodeUrl(ticket);
    }

    /**
     * 下载二维码图片到本地文件
     *
     * @param ticket   二维码Ticket
     * @param file     下载文件存放目录
     * @param fileName 文件名，可为null
     * @return true:成功 / false: 失败
     */
    @Override
    public boolean downloadQRCode(String ticket, File file, String fileName) {
        // Token-free download; the result is the boolean returned by WxRequestUtils.
        return WxRequestUtils.downloadQRCode(ticket, file, fileName);
    }

    /**
     * 下载媒体文件到本地文件
     *
     * @param wxAccount current account
     * @param mediaId  媒体id
     * @param filePath 下载文件存放目录
     * @param fileName 文件名，可为null
     * @return Object[]，[0]为Content-Type，[2]为下载的文件或错误响应BaseResp
     * @see BaseResp
     */
    @Override
    public Object[] downloadMedia(WxAccount wxAccount, String mediaId, File filePath, String fileName) {
        // Unlike the other wrappers, errors here are detected in the returned array rather than in
        // a response object.
        boolean isAccessTokenOverdue = false;
        Object[] resp = null;
        do {
            String token = getAccessToken(wxAccount, isAccessTokenOverdue);
            resp = WxRequestUtils.downloadMedia(token, mediaId, filePath, fileName);
            boolean isTimeout = false;
            // A String in slot 2 is taken as the JSON error body. It is parsed into a BaseResp and
            // written back into the array, so callers see either a File or a BaseResp in that
            // slot.
            if (resp != null && resp.length >= 3 && resp[2] instanceof String) {
                BaseResp errResp = FastJsonUtils.parseObject((String) resp[2], BaseResp.class);
                resp[2] = errResp;
                isTimeout = CODE_ACCESS_TOKEN_TIMEOUT.equals(errResp.getErrCode());
            }
            // A 42001 found in the parsed body triggers the same single forced-refresh retry as
            // the other wrappers.
            isAccessTokenOverdue = !isAccessTokenOverdue ? isTimeout : false;
        } while (isAccessTokenOverdue);
        return resp;
    }

    /**
     * 下载消息媒体文件并记录消息媒体文件下载日志
     *
     * @param wxAccount current account
     * @param msg 消息
     * @return 文件下载URL
     * @throws BizException 错误响应异常
     */
    @Override
    public String importMessageMedia(WxAccount wxAccount, Message msg) {
        // Only image, voice and video messages carry a media id; any other type leaves mediaId
        // null, so the method returns null without downloading anything.
        String msgId = msg.getMsgId();
        String msgType = msg.getMsgType();
        int createTime = msg.getCreateTime();
        String format = null, mediaUrl = null, mediaId = null, subPath = null;
        // Image messages also keep their picture URL, voice messages keep their format, and video
        // messages keep only the media id; the values not set stay null in the log.
        if ("image".equals(msgType)) {
            ImageMessage imgMsg = (ImageMessage) msg;
            subPath = "/media/image/";
            mediaId = imgMsg.getMediaId();
            mediaUrl = imgMsg.getPicUrl();
        } else if ("voice".equals(msgType)) {
            VoiceMessage voiceMsg = (VoiceMessage) msg;
            subPath = "/media/voice/";
            mediaId = voiceMsg.getMediaId();
            format = voiceMsg.getFormat();
        } else if ("video".equals(msgType)) {
            VideoMessage videoMsg = (VideoMessage) msg;
            subPath = "/media/video/";
            mediaId = videoMsg.getMediaId();
        }
        if (CommonUtils.isNotEmpty(mediaId)) {
            // For example, uploadPath /data/up and an image message give the directory
            // /data/up/media/image/.
            File filePath = new File(uploadPath + subPath);
            // A null file name lets the download routine pick the name; it is read back from the
            // returned File.
            Object[] ret = this.downloadMedia(wxAccount, mediaId, filePath, null);
            // On success the URL is uploadBaseUrl + sub-path + file name, e.g. base B and file
            // a.jpg give B/media/image/a.jpg. The log row is written before the URL is returned.
            if (ret[2] instanceof File) {
                File file = (File) ret[2];
                String contentType = (String) ret[0];
                String fileName = file.getName();
                String url = uploadBaseUrl + subPath + fileName;
                this.logMediaFile(wxAccount.getUuid(), msgId, msgType, createTime, mediaId, format, mediaUrl,
                                  contentType, file, url);
                return url;
            } else if (ret[2] instanceof BaseResp) {
                BaseResp resp = (BaseResp) ret[2];
                throw new BizException(String.format("响应异常[%s]:%s", resp.getErrCode(), resp.getErrMsg()));
            }
        }
        return null;
    }

    /**
     * 记录微信消息媒体文件下载日志
     *
     * @param accUuid
     * @param msgId
     * @param msgType
     * @param msgTime
     * @param mediaId
     * @param mediaFormat
     * @param mediaUrl
     * @param contentType
     * @param file
     * @param resUrl
     */
    private void logMediaFile(String accUuid, String msgId, String msgType, int msgTime, String mediaId, String mediaFormat,
                              String mediaUrl, String contentType, File file, String resUrl) {
        // The map keys must match the parameter names used by the insertMsgMediaFile statement.
        Map params = new HashMap();
        params.put("msgId", msgId);
        params.put("accountUuid", accUuid);
        params.put("msgType", msgType);
        // The message createTime is a Unix timestamp in seconds; it is converted to a date and
        // formatted before it is stored.
        params.put("msgTime", CommonUtils.formatDateTime(CommonUtils.parseUnixTimestamp(msgTime)));
        params.put("mediaId", mediaId);
        params.put("mediaFormat", mediaFormat);
        params.put("mediaUrl", mediaUrl);
        params.put("contentType", contentType);
        // The directory and the bare file name are stored separately; fileSize is the file length
        // in bytes.
        params.put("filePath", file.getParent());
        params.put("fileName", file.getName());
        params.put("fileSize", file.length());
        params.put("resourceUrl", resUrl);
        baseDao.insert("wxManager.insertMsgMediaFile", params);
    }
}
