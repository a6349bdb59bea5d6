/*
 * Holds a web-pay gateway reply. The String fields have getters only, because
 * AnalysisUtil.getObjectFromMap fills them by name from the parsed XML through reflection, which
 * needs no setters. redirectMap is a Map, so that method skips it; it is set separately and
 * carries the jump parameters for a payment page.
 */
package com.cyvolio.wechatpay.bean;

import java.util.Map;

/**
 * <p>ClassName:WeChatWebPayRes</p>
 * <p>Description: 网页支付返回结果，字段按名字取自网关返回的XML</p>
 */
public class WeChatWebPayRes {
	/** 0表示成功 **/
	private String retcode;
	private String retmsg;
	/** 支付结果，0表示成功 **/
	private String trade_state;
	private String transaction_id;
	/** 支付完成时间 yyyyMMddHHmmss **/
	private String time_end;
	/** 支付跳转参数，action为请求地址 **/
	private Map<String, String> redirectMap;

	public String getRetcode() {
		return retcode;
	}

	public String getRetmsg() {
		return retmsg;
	}

	public String getTrade_state() {
		return trade_state;
	}

	public String getTransaction_id() {
		return transaction_id;
	}

	public String getTime_end() {
		return time_end;
	}

	/**
	 * Returns the stored map itself, so a caller's changes show in this object.
	 */
	public Map<String, String> getRedirectMap() {
		return redirectMap;
	}

	public void setRedirectMap(Map<String, String> redirectMap) {
		this.redirectMap = redirectMap;
	}

	@Override
	public String toString() {
		return "WeChatWebPayRes [retcode=" + retcode + ", retmsg=" + retmsg + ", trade_state=" + trade_state
				+ ", transaction_id=" + transaction_id + ", time_end=" + time_end + ", redirectMap=" + redirectMap + "]";
	}
}
