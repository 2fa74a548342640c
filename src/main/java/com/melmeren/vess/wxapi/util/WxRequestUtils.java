/*
 * Each public method builds one API path with its URL-encoded query, then sends it through get or
 * post. The body comes back through readBody and is parsed by FastJsonUtils into the given
 * response class. Media upload and download, and QR code download, work the connection directly,
 * and downloads are written to disk by save. An IOException becomes a BizException naming only the
 * path, except in downloadQRCode, which logs it and returns false.
 */
package com.melmeren.vess.wxapi.util;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.DigestUtils;
import com.melmeren.cube.common.util.FastJsonUtils;
import com.melmeren.cube.common.util.MapUtils;
import com.melmeren.cube.common.util.UUIDUtils;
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

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Client of the Weixin HTTP API, one static call per API. The API address is the system property
 * wx.api.url and the QR code image address wx.mp.url; both default to the public addresses.
 */
public class WxRequestUtils {

	private static final Log log = LogFactory.getLog(WxRequestUtils.class);

	/**
	 * Captures the name after filename= in a Content-Disposition header, quoted or not, up to a
	 * quote or semicolon. For attachment; filename="a.jpg" group 1 is a.jpg.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

	public static TokenResp getAccessToken(String appId, String appSecret) {
		return get("token?grant_type=client_credential&appid=" + encode(appId) + "&secret="
				+ encode(appSecret), TokenResp.class);
	}

	public static BaseResp sendCustomerMsg(String token, String msgJson) {
		return post("message/custom/send?access_token=" + encode(token), msgJson, BaseResp.class);
	}

	/**
	 * Sends the file as the multipart field "media".
	 */
	public static MediaResp uploadMedia(String token, String type, File file) {
		// A random boundary keeps the separator from matching the bytes of the uploaded file in
		// practice.
		String boundary = "----" + UUIDUtils.genUUID();
		try {
			HttpURLConnection conn = open(apiUrl("media/upload?access_token=" + encode(token)
					+ "&type=" + encode(type)));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Guesses from the file extension only; an unknown extension gives null, and the part
			// is then sent as application/octet-stream.
			String contentType = URLConnection.guessContentTypeFromName(file.getName());
			// The part is written in a fixed order: the boundary line, the disposition, the
			// content type, a blank line, the raw file bytes, and finally the closing boundary
			// with two trailing dashes. Changing this order breaks multipart parsing.
			String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"media\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: "
					+ (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n";
			// Closing the stream completes the request body before readBody asks for the response
			// code.
			try (OutputStream out = conn.getOutputStream()) {
				out.write(head.getBytes(StandardCharsets.UTF_8));
				Files.copy(file.toPath(), out);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}
			return FastJsonUtils.parseObject(readBody(conn), MediaResp.class);
		} catch (IOException ex) {
			throw failed("media/upload", ex);
		}
	}

	/**
	 * @return [0] the Content-Type, [1] the file name, [2] the saved File, or on an error answer
	 *         its body as a String
	 */
	public static Object[] downloadMedia(String token, String mediaId, File filePath, String fileName) {
		try {
			HttpURLConnection conn = open(apiUrl("media/get?access_token=" + encode(token) + "&media_id="
					+ encode(mediaId)));
			// The content type is checked before any body is read, because an error answer comes
			// back as text or JSON rather than as media.
			String contentType = conn.getContentType();
			// A null content type is treated as text too, so the third slot holds the body string
			// instead of a File.
			if (isText(contentType)) {
				return new Object[] {contentType, null, readBody(conn)};
			}
			if (fileName == null) {
				// String.valueOf turns a missing header into "null", which does not match, so the
				// name falls back to mediaId. getName keeps only the last path segment, so
				// filename="../x.jpg" saves as x.jpg inside filePath.
				Matcher m = FILE_NAME.matcher(String.valueOf(conn.getHeaderField("Content-Disposition")));
				fileName = m.find() ? new File(m.group(1)).getName() : mediaId;
			}
			// An existing file with the same name is overwritten.
			return new Object[] {contentType, fileName, save(conn, filePath, fileName)};
		} catch (IOException ex) {
			throw failed("media/get", ex);
		}
	}

	public static UserInfoResp getUserInfo(String token, String openId) {
		// The language parameter is always zh_CN.
		return get("user/info?access_token=" + encode(token) + "&openid=" + encode(openId) + "&lang=zh_CN",
				UserInfoResp.class);
	}

	public static UserListResp getUserList(String token, String nextOpenId) {
		// A null nextOpenId omits next_openid entirely rather than sending it empty.
		return get("user/get?access_token=" + encode(token)
				+ (nextOpenId == null ? "" : "&next_openid=" + encode(nextOpenId)), UserListResp.class);
	}

	public static GroupListResp getGroupList(String token) {
		return get("groups/get?access_token=" + encode(token), GroupListResp.class);
	}

	public static NewGroupResp createGroup(String token, String groupName) {
		// Sends {"group":{"name":groupName}}.
		Map group = MapUtils.makeMap("group", MapUtils.makeMap("name", groupName));
		return post("groups/create?access_token=" + encode(token), FastJsonUtils.toJSONString(group),
				NewGroupResp.class);
	}

	public static BaseResp updateGroup(String token, int groupId, String groupName) {
		// Sends {"group":{"id":groupId,"name":groupName}}.
		Map group = MapUtils.makeMap("group", MapUtils.makeMap("id", groupId, "name", groupName));
		return post("groups/update?access_token=" + encode(token), FastJsonUtils.toJSONString(group),
				BaseResp.class);
	}

	public static UserInGroupResp getUserGroupId(String token, String openId) {
		return post("groups/getid?access_token=" + encode(token),
				FastJsonUtils.toJSONString(MapUtils.makeMap("openid", openId)), UserInGroupResp.class);
	}

	public static BaseResp changeUserGroup(String token, String openId, int groupId) {
		// The target group goes under to_groupid.
		Map body = MapUtils.makeMap("openid", openId, "to_groupid", groupId);
		return post("groups/members/update?access_token=" + encode(token), FastJsonUtils.toJSONString(body),
				BaseResp.class);
	}

	public static MenuListResp getMenus(String token) {
		return get("menu/get?access_token=" + encode(token), MenuListResp.class);
	}

	public static BaseResp createMenus(String token, String json) {
		return post("menu/create?access_token=" + encode(token), json, BaseResp.class);
	}

	public static BaseResp createMenus(String token, List<MenuInfo> menus) {
		// Wraps the list as {"button":[...]} and reuses the raw JSON overload.
		return createMenus(token, FastJsonUtils.toJSONString(MapUtils.makeMap("button", menus)));
	}

	public static BaseResp deleteMenus(String token) {
		// Deletion is a GET with no body.
		return get("menu/delete?access_token=" + encode(token), BaseResp.class);
	}

	public static QRCodeResp createTempQRCode(String token, int sceneId) {
		// 604800 seconds is 7 × 24 × 3600, so the temporary code lasts seven days.
		Map body = MapUtils.makeMap("expire_seconds", 604800, "action_name", "QR_SCENE", "action_info",
				MapUtils.makeMap("scene", MapUtils.makeMap("scene_id", sceneId)));
		return post("qrcode/create?access_token=" + encode(token), FastJsonUtils.toJSONString(body),
				QRCodeResp.class);
	}

	public static QRCodeResp createStaticQRCode(String token, int sceneId) {
		// No expire_seconds is sent, unlike createTempQRCode.
		Map body = MapUtils.makeMap("action_name", "QR_LIMIT_SCENE", "action_info",
				MapUtils.makeMap("scene", MapUtils.makeMap("scene_id", sceneId)));
		return post("qrcode/create?access_token=" + encode(token), FastJsonUtils.toJSONString(body),
				QRCodeResp.class);
	}

	public static String getQRCodeUrl(String ticket) {
		// Reads wx.mp.url on every call, so a property set at run time applies to later calls.
		return System.getProperty("wx.mp.url", "https://mp.weixin.qq.com") + "/cgi-bin/showqrcode?ticket="
				+ encode(ticket);
	}

	/**
	 * Saves the QR code image of the ticket into the folder file, named fileName or, when that is
	 * null, after the ticket.
	 */
	public static boolean downloadQRCode(String ticket, File file, String fileName) {
		try {
			HttpURLConnection conn = open(getQRCodeUrl(ticket));
			String contentType = conn.getContentType();
			// A non-200 status, or a content type that is missing or not image/, logs a warning
			// and returns false with nothing saved.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK || contentType == null
					|| !contentType.startsWith("image/")) {
				log.warn("下载二维码失败:" + ticket + " " + conn.getResponseCode() + " " + contentType);
				return false;
			}
			if (fileName == null) {
				// substring(6) skips "image/", so image/jpeg gives the extension jpeg.
				fileName = DigestUtils.MD5Encode(ticket) + "." + contentType.substring(6);
			}
			save(conn, file, fileName);
			return true;
		} catch (IOException ex) {
			// Unlike the other calls this one does not throw; it reports the failure only through
			// the log and the false result.
			log.error("下载二维码异常:" + ticket, ex);
			return false;
		}
	}

	private static String encode(String value) {
		// Null becomes an empty string. Spaces are encoded as + and other non-ASCII characters as
		// UTF-8 percent escapes.
		return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
	}

	private static String apiUrl(String pathAndQuery) {
		// The property is read on every call, so tests can redirect the client after the class is
		// loaded.
		return System.getProperty("wx.api.url", "https://api.weixin.qq.com") + "/cgi-bin/" + pathAndQuery;
	}

	/**
	 * Opening the connection without setting a method sends a GET.
	 */
	private static <T> T get(String pathAndQuery, Class<T> respClass) {
		try {
			return FastJsonUtils.parseObject(readBody(open(apiUrl(pathAndQuery))), respClass);
		} catch (IOException ex) {
			throw failed(pathAndQuery, ex);
		}
	}

	/**
	 * A null json throws NullPointerException at getBytes, which is not an IOException and so is
	 * not wrapped by failed.
	 */
	private static <T> T post(String pathAndQuery, String json, Class<T> respClass) {
		try {
			HttpURLConnection conn = open(apiUrl(pathAndQuery));
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			return FastJsonUtils.parseObject(readBody(conn), respClass);
		} catch (IOException ex) {
			throw failed(pathAndQuery, ex);
		}
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connects time out after 10 seconds and reads after 30. SocketTimeoutException is an
		// IOException, so callers see a BizException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		return conn;
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		// A status of 400 or above reads the error stream, so the API's error body is still parsed
		// instead of the call throwing. A null stream yields "".
		try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static File save(HttpURLConnection conn, File dir, String fileName) throws IOException {
		// Creates any missing folders. The boolean result is ignored, so a folder that cannot be
		// made fails at the copy instead.
		dir.mkdirs();
		File file = new File(dir, fileName);
		try (InputStream in = conn.getInputStream()) {
			// REPLACE_EXISTING overwrites a file already at that name.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	private static boolean isText(String contentType) {
		// Matches application/json as well as text/ types.
		return contentType == null || contentType.startsWith("text/") || contentType.contains("json");
	}

	private static BizException failed(String api, IOException ex) {
		// the token rides in the query, so only the API path is named
		String path = api.contains("?") ? api.substring(0, api.indexOf('?')) : api;
		// The log line and the exception message carry the same text.
		log.error("请求微信接口异常:" + path, ex);
		return new BizException("请求微信接口异常:" + path, ex);
	}
}
