/*
 * Carries the values handed to WeixinJSBridge getBrandWCPayRequest for official-account payment,
 * all as strings. The package is held as finished text rather than a WeChatPayPackage, so it must
 * be built and encoded before it is set here.
 */
package com.cyvolio.wechatpay.bean;

/**
 * <p>ClassName:WeChatPubPayReq</p>
 * <p>Description: 公众号支付(WeixinJSBridge getBrandWCPayRequest)参数</p>
 */
public class WeChatPubPayReq {
	private String appId;
	private String timeStamp;
	private String nonceStr;
	/** package扩展 **/
	private String weChatPayPackage;
	/**
	 * Names the method behind paySign; WeChatPubPayConfig.SIGNTYPE holds the configured value.
	 */
	private String signType;
	private String paySign;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getNonceStr() {
		return nonceStr;
	}

	public void setNonceStr(String nonceStr) {
		this.nonceStr = nonceStr;
	}

	public String getWeChatPayPackage() {
		return weChatPayPackage;
	}

	public void setWeChatPayPackage(String weChatPayPackage) {
		this.weChatPayPackage = weChatPayPackage;
	}

	public String getSignType() {
		return signType;
	}

	public void setSignType(String signType) {
		this.signType = signType;
	}

	public String getPaySign() {
		return paySign;
	}

	public void setPaySign(String paySign) {
		this.paySign = paySign;
	}

	@Override
	public String toString() {
		return "WeChatPubPayReq [appId=" + appId + ", timeStamp=" + timeStamp + ", nonceStr=" + nonceStr
				+ ", weChatPayPackage=" + weChatPayPackage + ", signType=" + signType + ", paySign=" + paySign + "]";
	}
}
