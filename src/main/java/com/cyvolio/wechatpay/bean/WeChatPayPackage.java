/*
 * Holds the package parameter of official-account (JSAPI) payment, one field per parameter under
 * the same snake_case name. Every field is a String, so AnalysisUtil.getMapFromObject, which takes
 * only String fields and skips nulls, can turn an instance into a key-sorted map for building and
 * signing the package string.
 */
package com.cyvolio.wechatpay.bean;

/**
 * <p>ClassName:WeChatPayPackage</p>
 * <p>Description: 公众号支付的package参数，字段名即微信的参数名</p>
 */
public class WeChatPayPackage {
	private String bank_type;
	/** 商品描述 **/
	private String body;
	private String fee_type;
	private String input_charset;
	private String notify_url;
	/** 商户订单号 **/
	private String out_trade_no;
	private String partner;
	/** 用户浏览器端IP **/
	private String spbill_create_ip;
	/**
	 * time_start and time_expire are plain strings with no format check here; left null, they drop
	 * out of any map built by AnalysisUtil.getMapFromObject, so they act as optional parameters.
	 */
	private String time_start;
	private String time_expire;
	/** 订单总金额，单位为分 **/
	private String total_fee;

	public String getBank_type() {
		return bank_type;
	}

	public void setBank_type(String bank_type) {
		this.bank_type = bank_type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getFee_type() {
		return fee_type;
	}

	public void setFee_type(String fee_type) {
		this.fee_type = fee_type;
	}

	public String getInput_charset() {
		return input_charset;
	}

	public void setInput_charset(String input_charset) {
		this.input_charset = input_charset;
	}

	public String getNotify_url() {
		return notify_url;
	}

	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}

	public String getOut_trade_no() {
		return out_trade_no;
	}

	public void setOut_trade_no(String out_trade_no) {
		this.out_trade_no = out_trade_no;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getSpbill_create_ip() {
		return spbill_create_ip;
	}

	public void setSpbill_create_ip(String spbill_create_ip) {
		this.spbill_create_ip = spbill_create_ip;
	}

	public String getTime_start() {
		return time_start;
	}

	public void setTime_start(String time_start) {
		this.time_start = time_start;
	}

	public String getTime_expire() {
		return time_expire;
	}

	public void setTime_expire(String time_expire) {
		this.time_expire = time_expire;
	}

	public String getTotal_fee() {
		return total_fee;
	}

	public void setTotal_fee(String total_fee) {
		this.total_fee = total_fee;
	}

	@Override
	public String toString() {
		// Fields appear in declaration order, not the sorted key order AnalysisUtil.getKeyValueStr
		// gives a TreeMap, so this text is not the string that gets signed.
		return "WeChatPayPackage [bank_type=" + bank_type + ", body=" + body + ", fee_type=" + fee_type
				+ ", input_charset=" + input_charset + ", notify_url=" + notify_url + ", out_trade_no=" + out_trade_no
				+ ", partner=" + partner + ", spbill_create_ip=" + spbill_create_ip + ", time_start=" + time_start
				+ ", time_expire=" + time_expire + ", total_fee=" + total_fee + "]";
	}
}
