/*
 * Receives HTTP requests on a per-account message endpoint and hands each one to a WxMsgMgr bean,
 * which is fetched from the application context once, when the servlet is initialised. GET and
 * POST share one private method. That method takes the account uuid from the request URI and
 * passes it, with the request and response, to the manager. Failures are logged, and the output
 * stream is then closed.
 */
package com.melmeren.vess.wxapi;

import com.melmeren.cube.server.util.ContextHolder;
import com.melmeren.vess.wxapi.mgr.WxMsgMgr;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WeixinServlet extends HttpServlet {


	private static final long			serialVersionUID	= 7351244381095301039L;
	private static final Log			log					= LogFactory
																 .getLog(WeixinServlet.class);

	private WxMsgMgr					wxMsgMgr;

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		wxMsgMgr = ContextHolder.getApplicationContext().getBean(
				WxMsgMgr.class);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		this.dealWeixinMessage(req, resp);

	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		this.dealWeixinMessage(req, resp);

	}

	private void dealWeixinMessage(HttpServletRequest req,
			HttpServletResponse resp) {
		// the account uuid is the last path segment of the request URI
		String uri = req.getRequestURI();
		// For example "/wx/abc" gives "abc"; a URI that ends in a slash gives an empty uuid.
		String uuid = uri.substring(uri.lastIndexOf("/") + 1);
		try {
			this.wxMsgMgr.dealMessage(uuid, req, resp);
		} catch (Exception ex) {
			// The exception is not rethrown, so the container never turns it into an error page.
			log.error("处理消息异常:" + uuid, ex);
			try {
				resp.getOutputStream().close();
			} catch (IOException io) {
				// ignored, the response is abandoned anyway
			}
		}
	}

	@Override
	public void destroy() {

		super.destroy();
		// Drops the bean reference so the servlet no longer holds the manager after shutdown.
		this.wxMsgMgr = null;
	}

}
