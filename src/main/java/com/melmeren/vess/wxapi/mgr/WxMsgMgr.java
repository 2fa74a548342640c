/*
 * Answers a Weixin server callback for the account cached under the given uuid. Requests for
 * unknown or unbound accounts, or with a bad signature, get an empty closed response. A signed
 * request carrying echostr is answered with that string as a handshake; otherwise the XML body is
 * parsed and handed to the dispatcher on a separate thread. If that thread finishes within four
 * seconds its reply XML is written directly; otherwise a single space is returned at once and the
 * late result is pushed through the customer-message call of wxService.
 */
package com.melmeren.vess.wxapi.mgr;

import com.melmeren.cube.common.exception.BizException;
import com.melmeren.cube.common.util.CommonUtils;
import com.melmeren.vess.common.vo.WxAccount;
import com.melmeren.vess.wxapi.common.vo.msg.Message;
import com.melmeren.vess.wxapi.common.vo.result.ResultMessage;
import com.melmeren.vess.wxapi.common.vo.result.TextResultMessage;
import com.melmeren.vess.wxapi.service.WxService;
import com.melmeren.vess.wxapi.util.WxMsgParser;
import com.sagahl.horn.cache.CacheManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("wxMsgMgr")
public class WxMsgMgr{
	
	private static final Log log=LogFactory.getLog(WxMsgMgr.class);
	
	@Autowired CacheManager cacheManager;
	
	@Resource(name="wxService") WxService wxService;
	@Resource(name="wxMsgDispatcher") WxMsgDispatcher wxMsgDispatcher;
	/**
	 * 开始解析微信请求数据
	 * 
	 * @param uuid
	 * @param request
	 * @param response
	 */
	public void dealMessage(String uuid, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		
		// An empty uuid throws rather than closing the response like the other rejections below.
		if(CommonUtils.isEmpty(uuid))throw new BizException("无效的帐户信息");
		
		WxAccount account = (WxAccount)cacheManager.getData("wxAccountInfo", uuid);
		
		if(account==null){
			log.warn("无效的请求:UUID=" + uuid);
			// Closing the stream without writing anything returns an empty body.
			response.getOutputStream().close();
			return;
		}
		if(!account.isBinded()){
			log.warn("帐户未设置绑定:UUID=" + uuid);
			response.getOutputStream().close();
			return;
		}
		
		String echostr = request.getParameter("echostr");
		String signature = request.getParameter("signature");
		String nonce = request.getParameter("nonce");
		String timestamp = request.getParameter("timestamp");

		// The signature is checked before echostr, so only a correctly signed request can complete
		// the handshake.
		if (CommonUtils.isNotEmpty(signature)
				&& checkSignature(account.getToken(), signature,
						timestamp, nonce)) {
			// 开发者提交信息后，微信服务器将发送GET请求到填写的服务器地址URL上，GET请求携带参数
			if (CommonUtils.isNotEmpty(echostr)) {
				response.setContentType("text/plain");
				response.getWriter().write(echostr);
				return;
			}
			response.setContentType("text/xml;charset=UTF-8");
			// Every Throwable is caught and logged, so failures in handling never reach the
			// servlet container.
			try {
				handleMessage(account, request, response);
			} catch (Throwable e) {
				log.error("处理消息异常",e);
			}
		} else {
			log.warn("无效的请求，参数或校验信息无效:"+
					request.getRequestURI()+"?"+request.getQueryString());
			response.getOutputStream().close();
		}
	}

	/**
	 * 处理微信消息请求
	 * @param wxAccount
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void handleMessage(WxAccount wxAccount,HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		//设置接收的字符串
		request.setCharacterEncoding("UTF-8");
		BufferedReader br = request.getReader();
		String line = null;
		StringBuilder sb = new StringBuilder();
		// Lines are rejoined with a newline between them and none at the end, so "a\r\nb\n"
		// becomes "a\nb".
		while ((line = br.readLine()) != null) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(line);
		}
		String msgStr = sb.toString();
		if (log.isDebugEnabled())
			log.debug("接收微信消息内容："+msgStr);
		
		Message message = WxMsgParser.parseMessage(msgStr);
		
		if (message == null) {
			// An unparseable body gets a single space as its reply.
			response.getWriter().print(" ");
			response.getWriter().flush();
			response.getWriter().close();
			return;
		}
		// 判断公众号服务是否停用或过期，如果是则提示用户
		if(wxAccount.isDisabled()){
			TextResultMessage expireMsg = TextResultMessage.buildFrom(message, "公众号服务已停用，请联系管理员！");
			response.getWriter().print(expireMsg.buildResultMessage());
			response.getWriter().flush();
			return;
		}else if(!wxAccount.isAccountValid()){
			TextResultMessage expireMsg = TextResultMessage.buildFrom(message, "公众号服务未生效或已过期，请联系管理员！");
			response.getWriter().print(expireMsg.buildResultMessage());
			response.getWriter().flush();
			return;
		}
		
		//进行消息处理
		ResultMessage resultMessage = null;
		
		MessageRunner runner = new MessageRunner(wxAccount,message);
		Thread workingThread = new Thread(runner);
		workingThread.start();
		// Waits at most 4000 ms, returning earlier if the runner ends sooner.
		workingThread.join(1000*4);
		
		// finished is set in a finally block, so it is also true after a failure; exception then
		// suppresses any reply, leaving an empty body.
		if(runner.isFinished()){
			if(!runner.isException()){
				resultMessage = runner.getResultMessage();
				//同步发送数据
				if (resultMessage != null) {
					String msgXml = resultMessage.buildResultMessage();
					response.getWriter().print(msgXml);
					if (log.isDebugEnabled())
						log.debug(">> 发送响应消息："+msgXml);
				}
			}
		}else{
			//未及时生成消息，则先不处理
			response.getWriter().print(" ");
			response.getWriter().flush();
			// closed now, so the Weixin server gets its answer before the late result is sent
			response.getWriter().close();
			
			//需等处理完成后再通过接口发送消息
			workingThread.join();
			// After the unbounded join the runner has finished, so its result is final; it stays
			// null if dispatching threw.
			resultMessage = runner.getResultMessage();
			// Results whose message type is the literal string "null" are not sent.
			if(resultMessage !=null && !"null".equals(resultMessage.getMsgType())){
				wxService.sendCustomerMsg(wxAccount, resultMessage.buildResultJson());
			}
		}
	}
	
	/**
	 * 检验微信签名是否合法
	 * @param token
	 * @param signature
	 * @param timestamp
	 * @param nonce
	 * @return
	 */
	public boolean checkSignature(String token,String signature,String timestamp,String nonce){
		// Example: token "b", timestamp "c" and nonce "a" sort to "abc", which is then SHA-1
		// hashed into hex. A null timestamp or nonce makes the sort throw NullPointerException.
		String[] dataStrings = { token, timestamp, nonce };
        Arrays.sort(dataStrings);
        String data = dataStrings[0] + dataStrings[1] + dataStrings[2];
        String digest = DigestUtils.shaHex(data);
		
		// The comparison ignores case, so upper- and lower-case hex digests both match.
		if(digest.equalsIgnoreCase(signature))return true;
		return false;
	}
	
	/**
	 * Runs one dispatch on a worker thread and records its outcome in flags that the request
	 * thread reads after joining. It uses the outer instance's dispatcher and logger.
	 */
	class MessageRunner implements Runnable{
		
		boolean finished =false;
		boolean exception =false;
		Exception ex=null;
		WxAccount wxAccount;
		Message message;
		ResultMessage resultMessage;
		
		public MessageRunner(WxAccount wxAccount,Message message){
			this.wxAccount=wxAccount;
			this.message=message;
		}
		
		@Override
		public void run() {
			try {
				resultMessage =wxMsgDispatcher.dispatchMsg(wxAccount,message);
			} catch (Exception ex) {
				exception=true;
				log.error("处理消息发生异常:"+wxAccount+" >> "+message,ex);
			} finally{
				// Set even when dispatchMsg throws, so finished means ended, not succeeded.
				finished = true;
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public boolean isException() {
			return exception;
		}

		public ResultMessage getResultMessage() {
			return resultMessage;
		}
	}

}
