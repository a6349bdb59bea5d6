/*
 * Immutable credentials of one merchant for official-account payment, built from a partner_N entry
 * in the order appId, partner id, partner key, paySignKey. The two keys serve different
 * signatures: PARTANERKEY signs the package and PAYSIGNKEY signs paySign.
 */
package com.cyvolio.wechatpay.constant;

/**
 * <p>ClassName:WeChatPubPayPartanerInfo</p>
 * <p>Description: 公众号支付的商户参数</p>
 */
public class WeChatPubPayPartanerInfo {
	private final String APPID;
	/** 财付通商户号 **/
	private final String PARTANERID;
	/** 财付通商户密钥，用于package签名 **/
	private final String PARTANERKEY;
	/** 支付签名密钥(paySignKey)，用于paySign **/
	private final String PAYSIGNKEY;

	public WeChatPubPayPartanerInfo(String appId, String partanerId, String partanerKey, String paySignKey) {
		this.APPID = appId;
		this.PARTANERID = partanerId;
		this.PARTANERKEY = partanerKey;
		this.PAYSIGNKEY = paySignKey;
	}

	public String getAPPID() {
		return APPID;
	}

	public String getPARTANERID() {
		return PARTANERID;
	}

	public String getPARTANERKEY() {
		return PARTANERKEY;
	}

	public String getPAYSIGNKEY() {
		return PAYSIGNKEY;
	}
}
