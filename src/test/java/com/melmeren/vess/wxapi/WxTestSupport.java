package com.melmeren.vess.wxapi;

import com.melmeren.vess.common.vo.WxAccount;
import com.sagahl.horn.cache.CacheManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.sql.DataSource;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import weixin.standin.WxApiStandIn;

/**
 * The program's own Spring context over an in-memory database, the Weixin API stand-in, and
 * helpers that add accounts and rules as the README says.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class WxTestSupport {

	protected static final String FILTER = "com.melmeren.vess.wxapi.testfilter.TestFilter";

	private static WxApiStandIn standIn;

	@Autowired
	protected CacheManager cacheManager;

	protected JdbcTemplate jdbc;

	@Autowired
	void setDataSource(DataSource dataSource) {
		jdbc = new JdbcTemplate(dataSource);
	}

	/**
	 * The stand-in, started once, with accounts app1 (followers user1, user2), app2 (user3) and
	 * app3; the program is pointed at it.
	 */
	protected static synchronized WxApiStandIn standIn() throws IOException {
		if (standIn == null) {
			standIn = new WxApiStandIn(0, 7200, "app1:secret1:user1,user2", "app2:secret2:user3", "app3:secret3");
			System.setProperty("wx.api.url", "http://127.0.0.1:" + standIn.getPort());
			System.setProperty("wx.mp.url", "http://127.0.0.1:" + standIn.getPort());
		}
		return standIn;
	}

	/**
	 * Adds a bound, enabled account serving from yesterday to tomorrow, reloads the account
	 * cache and returns the cached account.
	 */
	protected WxAccount addAccount(String uuid, String appId, String secret, String... funcTags) {
		jdbc.update("DELETE FROM WX_ACCOUNT WHERE UUID = ?", uuid);
		jdbc.update("DELETE FROM WX_ACCOUNT_FUNC WHERE ACCOUNT_UUID = ?", uuid);
		jdbc.update("INSERT INTO WX_ACCOUNT (UUID, NAME, TOKEN, APP_ID, APP_SECRET, BINDED, DISABLED, "
				+ "SERVICE_START_TIME, SERVICE_END_TIME) VALUES (?, ?, 'tok-' || ?, ?, ?, TRUE, FALSE, "
				+ "DATEADD(DAY, -1, CURRENT_TIMESTAMP), DATEADD(DAY, 1, CURRENT_TIMESTAMP))",
				uuid, uuid, uuid, appId, secret);
		for (String tag : funcTags) {
			jdbc.update("INSERT INTO WX_ACCOUNT_FUNC (ACCOUNT_UUID, FUNC_TAG) VALUES (?, ?)", uuid, tag);
		}
		cacheManager.rebuild("wxAccountInfo");
		return (WxAccount) cacheManager.getData("wxAccountInfo", uuid);
	}

	/**
	 * Removes every rule, adds the given ones and rebuilds the rule cache. Each rule is {id, pack,
	 * matchMsgType, orderNo, funcTag, filterConfig}.
	 */
	protected void setRules(Object[]... rules) {
		jdbc.update("DELETE FROM WX_DISPATCH_RULE");
		for (Object[] rule : rules) {
			jdbc.update("INSERT INTO WX_DISPATCH_RULE (ID, NAME, ACCOUNT_UUID, MATCH_MSG_TYPE, ORDER_NO, FUNC_TAG, "
					+ "FILTER_CONFIG, FILTER_CLASS) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
					rule[0], rule[0], rule[1], rule[2], rule[3], rule[4], rule[5], FILTER);
		}
		cacheManager.rebuild("wxMsgDispatchRule");
	}

	protected static String textXml(String from, String content) {
		return "<xml><ToUserName><![CDATA[gh_1]]></ToUserName><FromUserName><![CDATA[" + from
				+ "]]></FromUserName><CreateTime>1700000000</CreateTime><MsgType><![CDATA[text]]></MsgType>"
				+ "<Content><![CDATA[" + content + "]]></Content><MsgId>" + Math.abs(content.hashCode())
				+ "</MsgId></xml>";
	}

	/**
	 * Sends a signed request for the account to the servlet, as the Weixin server does, and
	 * returns the response.
	 */
	protected static MockHttpServletResponse call(String method, String uuid, String token, String body,
			String echostr) throws Exception {
		return call(method, uuid, token, body, echostr, new MockHttpServletResponse());
	}

	protected static MockHttpServletResponse call(String method, String uuid, String token, String body,
			String echostr, MockHttpServletResponse resp) throws Exception {
		WeixinServlet servlet = new WeixinServlet();
		servlet.init(new MockServletConfig());
		MockHttpServletRequest req = new MockHttpServletRequest(method, "/wx/" + uuid);
		String[] parts = {token, "1700000000", "nonce1"};
		Arrays.sort(parts);
		req.setParameter("signature", DigestUtils.sha1Hex(parts[0] + parts[1] + parts[2]));
		req.setParameter("timestamp", "1700000000");
		req.setParameter("nonce", "nonce1");
		if (echostr != null) {
			req.setParameter("echostr", echostr);
		}
		if (body != null) {
			req.setContent(body.getBytes(StandardCharsets.UTF_8));
		}
		servlet.service(req, resp);
		return resp;
	}
}
