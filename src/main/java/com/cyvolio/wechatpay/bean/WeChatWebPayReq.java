/*
 * Describes one request to the Tenpay web-pay gateway: faceFileName names the interface, and the
 * other String fields carry gateway parameters under their own names. partner, notify_url and
 * return_url start from WeChatWebPayConfig, so each new instance carries the configured merchant
 * and URLs unless setPartner replaces the partner.
 */
package com.cyvolio.wechatpay.bean;

import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;

/**
 * <p>ClassName:WeChatWebPayReq</p>
 * <p>Description: 网页支付请求参数，字段名即faceFile中的参数名(按名字反射取值)</p>
 */
public class WeChatWebPayReq {
	/** 接口的faceFile，如WeChatWebPayConfig.WECHATWEBPAY_ORDERREQ **/
	private String faceFileName;

	/**
	 * sign_type, service_version, input_charset, sign, bank_type and fee_type have no setters, so
	 * they stay null unless set through reflection, and null fields drop out of
	 * AnalysisUtil.getMapFromObject.
	 */
	private String sign_type;
	private String service_version;
	private String input_charset;
	private String sign;
	private String bank_type;
	private String fee_type;
	/** 商品描述 **/
	private String body;
	/** 订单总金额，单位为分 **/
	private String total_fee;
	private String out_trade_no;
	private String notify_id;
	private String partner = WeChatWebPayConfig.PARTNER;
	private String notify_url = WeChatWebPayConfig.NOTIFYURL;
	private String return_url = WeChatWebPayConfig.RETURNURL;

	public String getFaceFileName() {
		return faceFileName;
	}

	public void setFaceFileName(String faceFileName) {
		this.faceFileName = faceFileName;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public void setNotify_id(String notify_id) {
		this.notify_id = notify_id;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	@Override
	public String toString() {
		return "WeChatWebPayReq [faceFileName=" + faceFileName + ", sign_type=" + sign_type + ", service_version="
				+ service_version + ", input_charset=" + input_charset + ", sign=" + sign + ", bank_type=" + bank_type
				+ ", fee_type=" + fee_type + ", body=" + body + ", total_fee=" + total_fee + ", out_trade_no="
				+ out_trade_no + ", notify_id=" + notify_id + ", partner=" + partner + ", notify_url=" + notify_url
				+ ", return_url=" + return_url + "]";
	}
}
