/*
 * Gets an app's access_token by passing the appid straight to WeChatPubPayUtil.getTokenFromVip;
 * its exceptions propagate unchanged.
 */
package com.cyvolio.wechatpay.client;

import com.cyvolio.wechatpay.util.WeChatPubPayUtil;

/**
 * 微信app支付获取access_token，与公众号支付使用同一个token服务
 */
public class WechatAppPayTokenClient {

	public static String getTokenByAppid(String appid) throws Exception {
		return WeChatPubPayUtil.getTokenFromVip(appid);
	}
}
