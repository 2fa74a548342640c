/*
 * Declares the calls an account makes to the WeChat public platform: access token, media upload
 * and download, customer messages, users and groups, menus and QR codes. Most methods take the
 * WxAccount they act for and return a typed response object, while getQRCodeUrl and downloadQRCode
 * work from a ticket alone.
 */
package com.melmeren.vess.wxapi.common.service;

import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.resp.BaseResp;
import com.melmeren.vess.wxapi.common.vo.resp.GroupListResp;
import com.melmeren.vess.wxapi.common.vo.resp.MediaResp;
import com.melmeren.vess.wxapi.common.vo.resp.MenuInfo;
import com.melmeren.vess.wxapi.common.vo.resp.MenuListResp;
import com.melmeren.vess.wxapi.common.vo.resp.NewGroupResp;
import com.melmeren.vess.wxapi.common.vo.resp.QRCodeResp;
import com.melmeren.vess.wxapi.common.vo.resp.UserInGroupResp;
import com.melmeren.vess.wxapi.common.vo.resp.UserInfoResp;
import com.melmeren.vess.wxapi.common.vo.resp.UserListResp;

import java.io.File;
import java.util.List;

public interface IWxService {
	/**
	 * Media type names for the mediaType argument of uploadMedia.
	 */
	public final static String MEDIA_TYPE_IMAGE = "image";
	public final static String MEDIA_TYPE_VOICE = "voice";
	public final static String MEDIA_TYPE_VEDIO = "video";
	public final static String MEDIA_TYPE_THUMB = "thumb";

	public String getAccessToken(WxAccount acc);

	public MediaResp uploadMedia(WxAccount acc, String mediaType, File file);

	public MediaResp uploadImage(WxAccount acc, File image);

	public MediaResp uploadVoice(WxAccount acc, File voice);

	public MediaResp uploadVedio(WxAccount acc, File video);

	public MediaResp uploadThumb(WxAccount acc, File thumb);

	public Object[] downloadMedia(WxAccount acc, String mediaId, File path,
			String fileName);

	public BaseResp sendCustomerMsg(WxAccount acc, String content);

	public UserInfoResp getUserInfo(WxAccount acc, String openId);

	/**
	 * nextOpenId names the point where the next page of the user list resumes.
	 */
	public UserListResp getUserList(WxAccount acc, String nextOpenId);

	public GroupListResp getGroupList(WxAccount acc);

	public NewGroupResp createGroup(WxAccount acc, String name);

	public BaseResp updateGroup(WxAccount acc, int groupId, String newName);

	public UserInGroupResp getUserGroupId(WxAccount acc, String openId);

	public BaseResp changeUserGroup(WxAccount acc, String openId, int newGroupId);

	public MenuListResp getMenus(WxAccount acc);

	public BaseResp createMenus(WxAccount acc, String json);

	/**
	 * This overload takes menu buttons as objects rather than as a prepared JSON string.
	 */
	public BaseResp createMenus(WxAccount acc, List<MenuInfo> btns);

	public BaseResp deleteMenus(WxAccount acc);

	public QRCodeResp createTempQRCode(WxAccount acc, int sceneId);

	public QRCodeResp createStaticQRCode(WxAccount acc, int sceneId);

	/**
	 * It takes no account, so the URL is derived from the ticket alone.
	 */
	public String getQRCodeUrl(String ticket);

	public boolean downloadQRCode(String ticket, File file, String fileName);

	public String importMessageMedia(WxAccount acc, Message msg);

}
