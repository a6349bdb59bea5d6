/*
 * Queries a WeChat Pay order and turns the reply into a flat string map with the keys timeOut,
 * checkSuccess, amount and msg. Both public query paths first look up partner credentials by
 * appId, either from WeChatAppConfig or from ExtwechatpubpayConfig. They then share
 * generateQueryMap, which calls WeChatWebPayUtil, parses the XML reply and checks three status
 * fields in turn. timeOut is "Y" only when the reply reports a communication failure or the query
 * throws. checkSuccess is "Y" only when all three statuses are SUCCESS, and then amount carries
 * total_fee after it passes through UnitArith.fenToyuan.
 */
package com.cyvolio.wechatpay.monitor;

import com.cyvolio.wechatpay.constant.WeChatAppConfig;
import com.cyvolio.wechatpay.constant.WeChatAppConfigInfo;
import com.cyvolio.wechatpay.util.ExtwechatpubpayConfig;
import com.cyvolio.wechatpay.util.TokenInfo;
import com.cyvolio.wechatpay.util.UnitArith;
import com.cyvolio.wechatpay.util.WeChatWebPayUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 微信支付监控
 */
public class WechatPayMonitor {

	private final static Logger logger = LoggerFactory.getLogger(WechatPayMonitor.class);
	private static final String MONTHLY_APPID = "YOUR_MONTHLY_APP_ID"; //包月代扣Appid
	
	
	/**
	 * @param xunleiPayId
	 * @param transactionId
	 * @return Map<String,String>
	 */
	public  Map<String,String> queryMonthlyOrder(String xunleiPayId,String transactionId) {
		logger.info("queryMonthlyOrder...xunleiPayId:{},transactionId:{}",xunleiPayId,transactionId);
		// The app id is fixed here, so the credentials always come from ExtwechatpubpayConfig's
		// token table.
		return queryWechatWebOrderV3(xunleiPayId,transactionId,MONTHLY_APPID);
	}
	
	
	/**
	 * @param xunleiPayId
	 * @param transactionId
	 * @param appId
	 * @return Map<String,String>
	 */
	public  Map<String,String> queryAppOrderV3(String xunleiPayId,String transactionId,String appId) {
		logger.info("queryAppOrderVersion3...xunleiPayId:{},transactionId:{},appId:{}",xunleiPayId,transactionId,appId);
		// An appId missing from WeChatAppConfig yields a failed map, not a timed-out one, and no
		// query is sent.
		WeChatAppConfigInfo weChatAppConfigInfo = WeChatAppConfig.getWeChatAppConfigInfoByAppId(appId);
		if (null == weChatAppConfigInfo) {
			logger.error("No WeChatAppConfigInfo found for appId:{}",appId);
			return generateFailedMap("No WeChatAppConfigInfo found for appId"+appId);
		}
		// generateQueryMap catches its own exceptions, so this catch only sees what escapes from
		// reading the partner fields.
		try {
			return generateQueryMap(transactionId,xunleiPayId,appId,
					weChatAppConfigInfo.getPartner(),weChatAppConfigInfo.getPartnerkey());
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return generateFailedMap("Exception:"+e.getMessage());
		}
	}

	/**
	 * @param transactionId
	 * @param xunleiPayId
	 * @param appId
	 * @param partnerId
	 * @param partnerkey
	 * @return
	 */
	private Map<String, String> generateQueryMap(String transactionId,
			String xunleiPayId, String appId, String partnerId,
			String partnerkey) {
		//查询微信支付的官方接口
		try {
			// The order of the checks matters. A non-SUCCESS or missing return_code means the call
			// itself did not get through, so it is reported as a timeout with return_msg. Only
			// after that come result_code, whose failure is reported as failed with err_code_des,
			// and trade_state, which is reported as failed with the state text inside the
			// parentheses of msg.
			String responseXml = 
					WeChatWebPayUtil.getWechatQueryResponse(
							transactionId, xunleiPayId, appId, 
							partnerId, partnerkey);
			
			Map<String,String> returnInfoMap = WeChatWebPayUtil.getMapFromRes(responseXml);
			String return_code = returnInfoMap.get("return_code");
			if (!"SUCCESS".equals(return_code)) {//通信标识返回不成功
				String return_msg = returnInfoMap.get("return_msg");
				return generateTimeoutMap(return_msg);
			}
            String result_code = returnInfoMap.get("result_code");
            if (!"SUCCESS".equals(result_code)) {
            	String err_code_des = returnInfoMap.get("err_code_des");
            	return generateFailedMap(err_code_des);
			}
            String trade_state = returnInfoMap.get("trade_state");
			if (!"SUCCESS".equals(trade_state)) {//订单未成功
				return generateFailedMap("订单支付未成功（"+trade_state+"）");
			}
			String total_fee = returnInfoMap.get("total_fee");
			return generateSuccessMap(UnitArith.fenToyuan(total_fee));
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			return generateTimeoutMap("Exception:"+e.getMessage());
		}
	}

	
	public  Map<String,String> queryWechatWebOrderV3(String xunleiPayId,String transactionId,String appId) {
		logger.info("queryWechatWebOrderV3...xunleiPayId:{},transactionId:{},appId:{}",xunleiPayId,transactionId,appId);
		// An appId absent from the wechatpubpay token table gives null, which is reported as a
		// failed map. No catch is needed here because generateQueryMap handles its own exceptions.
		TokenInfo tokenInfo = ExtwechatpubpayConfig.getTokens(appId);
		if (null == tokenInfo) {
			logger.error("No TokenInfo found for appId:{}",appId);
			return generateFailedMap("No TokenInfo found for appId:"+appId);
		}
		return generateQueryMap(transactionId,xunleiPayId,appId,
				tokenInfo.getPartnerId(),tokenInfo.getPartnerKey());
	}
	
	private Map<String, String> generateFailedMap(String msg) {
		return generateRtnMap("N", "N", "", msg );
	}

	private Map<String, String> generateSuccessMap(String factAmt) {
		return generateRtnMap("N", "Y", factAmt, "SUCCESS");
	}

	private Map<String, String> generateTimeoutMap(String msg) {
		return generateRtnMap("Y", "N", "", msg);
	}
	
	/**
	 * This method is public and static so other code can build the same four-key shape. Each call
	 * returns a new HashMap, and the flags are the strings "Y" and "N", not booleans.
	 */
	public static Map<String,String> generateRtnMap(String timeOut,String checkSuccess,String amount,String msg) {
		Map<String, String> rtnMap = new HashMap<>();
		rtnMap.put("timeOut", timeOut);
		rtnMap.put("checkSuccess", checkSuccess);
		rtnMap.put("amount", amount);
		rtnMap.put("msg", msg);
		return rtnMap;
	}
	
}
