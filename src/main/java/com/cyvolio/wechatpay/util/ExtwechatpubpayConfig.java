/*
 * Loads WeChat partner credentials once, when the class initialises, from the wechatpubpay
 * resource bundle into a map keyed by appId, which getTokens then reads.
 */
package com.cyvolio.wechatpay.util;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtwechatpubpayConfig {
	private static final Logger LOG = LoggerFactory.getLogger(ExtwechatpubpayConfig.class);
	private static ResourceBundle bundle = null;
	
	private static Map<String,TokenInfo> tokens = new HashMap<String,TokenInfo>();
	static {
		bundle = ResourceBundle.getBundle("wechatpubpay");
		// totalPartner_V3 gives the count n. Entries token_V3_1 through token_V3_n must all exist,
		// or class initialisation fails.
		int totalPartner = Integer.parseInt(bundle.getString("totalPartner_V3"));		
		for(int iCount = 1; iCount <= totalPartner; iCount++) {
			String sTokenInfo = bundle.getString("token_V3_"+iCount);
			// Each entry has the form appId|partnerId|partnerKey. The pipe is escaped because
			// split takes a regex. A repeated appId overwrites the earlier entry.
			String[] sInfo = sTokenInfo.split("\\|");
			TokenInfo tInfo = new TokenInfo();
			tInfo.setAppId(sInfo[0]);
			tInfo.setPartnerId(sInfo[1]);
			tInfo.setPartnerKey(sInfo[2]);
			tInfo.setOrderUrl(bundle.getString("orderurl"));
			tInfo.setNoticeUrl(bundle.getString("notifyurl_V3"));
			tInfo.setFeeType(bundle.getString("fee_type"));
			tInfo.setTotal_fee(bundle.getString("total_fee"));
			tInfo.setTrade_type(bundle.getString("trade_type"));
			tokens.put(sInfo[0],tInfo);
			LOG.info(tInfo.toString());
		}
	}
	
	/**
	 * Returns null for an unknown appId.
	 */
	public static TokenInfo getTokens(String appId) {
		return tokens.get(appId);
	}

}
