/*
 * Holds the order_info object nested in WeChatPubOrderQueryRes when Jackson (codehaus) reads an
 * order-query JSON reply. Unknown keys are ignored, so extra fields in the reply do not fail the
 * mapping, and the underscored names match the JSON keys.
 */
package com.cyvolio.wechatpay.bean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * <p>ClassName:OrderInfo</p>
 * <p>Description: 订单查询返回的order_info</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderInfo {
	/** 查询结果状态码，0表示成功 **/
	private int ret_code;
	private String ret_msg;
	/** 支付结果，0表示成功 **/
	private String trade_state;
	private String transaction_id;
	/** 支付完成时间 yyyyMMddHHmmss **/
	private String time_end;

	/**
	 * ret_code is an int, unlike the other fields, so a reply without it leaves 0, which the field
	 * comment reads as success.
	 */
	public int getRet_code() {
		return ret_code;
	}

	public void setRet_code(int ret_code) {
		this.ret_code = ret_code;
	}

	public String getRet_msg() {
		return ret_msg;
	}

	public void setRet_msg(String ret_msg) {
		this.ret_msg = ret_msg;
	}

	public String getTrade_state() {
		return trade_state;
	}

	public void setTrade_state(String trade_state) {
		this.trade_state = trade_state;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public void setTransaction_id(String transaction_id) {
		this.transaction_id = transaction_id;
	}

	public String getTime_end() {
		return time_end;
	}

	public void setTime_end(String time_end) {
		this.time_end = time_end;
	}
}
