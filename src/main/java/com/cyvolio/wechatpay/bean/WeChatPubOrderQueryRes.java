/*
 * Maps the JSON reply of the official-account order query with Jackson: errcode and errmsg report
 * the call itself, and order_info nests the order's own result as an OrderInfo. Unknown keys are
 * ignored.
 */
package com.cyvolio.wechatpay.bean;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * <p>ClassName:WeChatPubOrderQueryRes</p>
 * <p>Description: 公众号支付订单查询返回结果</p>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WeChatPubOrderQueryRes {
	/** 0表示成功 **/
	private String errcode;
	private String errmsg;
	private OrderInfo order_info;

	public String getErrcode() {
		return errcode;
	}

	public void setErrcode(String errcode) {
		this.errcode = errcode;
	}

	public String getErrmsg() {
		return errmsg;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}

	public OrderInfo getOrder_info() {
		return order_info;
	}

	public void setOrder_info(OrderInfo order_info) {
		this.order_info = order_info;
	}
}
