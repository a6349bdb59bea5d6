/*
 * Carries the order data a caller supplies to request an app payment: merchant order number, user
 * id, product name, client IP and amount. Every value, the amount in fen included, is kept as a
 * string, and toString prints all five fields.
 */
package com.cyvolio.wechatpay.bean;

/**
 * <p>ClassName:WeChatAppPayReq</p>
 * <p>Description: app支付下单参数</p>
 */
public class WeChatAppPayReq {
	/** 商户订单号 **/
	private String orderId;
	private String userid;
	private String productName;
	private String clientIp;
	/** 订单金额，单位为分 **/
	private String orderAmt;

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getClientIp() {
		return clientIp;
	}

	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}

	public String getOrderAmt() {
		return orderAmt;
	}

	public void setOrderAmt(String orderAmt) {
		this.orderAmt = orderAmt;
	}

	@Override
	public String toString() {
		return "WeChatAppPayReq [orderId=" + orderId + ", userid=" + userid + ", productName=" + productName
				+ ", clientIp=" + clientIp + ", orderAmt=" + orderAmt + "]";
	}
}
