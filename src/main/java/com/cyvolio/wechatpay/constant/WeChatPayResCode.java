/*
 * Lists the error codes this library reports, each pairing a four-digit string code with an
 * English message; WeChatPubPayConfig uses RTN1006's code when an appId has no configured entry.
 */
package com.cyvolio.wechatpay.constant;

/**
 * <p>ClassName:WeChatPayResCode</p>
 * <p>Description: 微信支付返回码</p>
 */
public enum WeChatPayResCode {
	/** 必填参数为空 **/
	RTN1001("1001", "required param is empty"),
	/** 生成支付跳转参数异常 **/
	RTN1002("1002", "create pay params fail"),
	/** 返回结果签名验证失败 **/
	RTN1003("1003", "response sign check fail"),
	/** 调用接口失败 **/
	RTN1004("1004", "call interface fail"),
	/** 配置文件未加载 **/
	RTN1005("1005", "properties not loaded"),
	/** 配置信息为空 **/
	RTN1006("1006", "config info is empty"),
	/** 返回内容为空 **/
	RTN1007("1007", "response is empty");

	private final String code;
	private final String msg;

	WeChatPayResCode(String code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
