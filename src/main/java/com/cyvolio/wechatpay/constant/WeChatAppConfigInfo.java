/*
 * Immutable credentials of one app-payment application: the appid, the paySignKey as appkey, the
 * merchant number and the merchant key. All four are fixed in the constructor and exposed only
 * through getters.
 */
package com.cyvolio.wechatpay.constant;

/**
 * <p>ClassName:WeChatAppConfigInfo</p>
 * <p>Description: app支付的应用参数</p>
 */
public class WeChatAppConfigInfo {
	private final String appid;
	/** 支付签名密钥(paySignKey) **/
	private final String appkey;
	/** 商户号 **/
	private final String partner;
	/** 商户密钥 **/
	private final String partnerkey;

	public WeChatAppConfigInfo(String appid, String appkey, String partner, String partnerkey) {
		this.appid = appid;
		this.appkey = appkey;
		this.partner = partner;
		this.partnerkey = partnerkey;
	}

	public String getAppid() {
		return appid;
	}

	public String getAppkey() {
		return appkey;
	}

	public String getPartner() {
		return partner;
	}

	public String getPartnerkey() {
		return partnerkey;
	}
}
