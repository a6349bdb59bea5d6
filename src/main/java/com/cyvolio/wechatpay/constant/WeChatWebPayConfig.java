/*
 * Holds the web-payment settings as static fields. Constants name the face-file directory, the
 * face-file names and the parameter keys. init copies the key, timeout, method, notify URL, return
 * URL and partner from the wechatwebpay resource bundle when the class loads. The bundle stays in
 * resource, so getProperties can later look up any other key.
 */
package com.cyvolio.wechatpay.constant;

import com.cyvolio.wechatpay.exception.WeChatPayException;

import java.util.ResourceBundle;

/**
 * <p>ClassName:WeChatWebPayConfig</p>
 * <p>Description: 网页支付配置类</p>
 */
public class WeChatWebPayConfig {
	/** wechatwebpay.properties文件内容  **/
	/**  key的值  **/
	public static String KEY;
	/**  请求超时时间  **/
	public static int TIMEOUT = 30;
	/** 请求方式 POST OR GET **/
	public static String METHOD = "POST";
	/**  加载wechatwebpay.properties的resource  **/
	private static ResourceBundle resource;
	/**  config文件名		**/
	public static final String CONFIG = "wechatwebpay";
	/** 唯一订单标识 **/
	public static final String ORDERID = "out_trade_no";
	
	
	/** FACEURL(请求地址  ps:action) **/
	public static final String FACEURL = "action";
	/** 加密编码   **/
	public static final String ENCODING = "UTF-8";
	/** 签名参数名   **/
	public static final String SIGN = "sign";
	
	/**  faceURL的配置文件所在目录 **/
	public static final String FACEPACKAGE = "com/cyvolio/wechatwebpay/xml/";
	/**  新建订单  **/
	public static final String WECHATWEBPAY_ORDERREQ= "WeChatWebPayOrderReq.xml";
	/**  退款  **/
	public static final String WECHATWEBPAY_REFUNDREQ= "WeChatWebPayRefundReq.xml";
	/**  查询订单  **/
	public static final String WECHATWEBPAY_ORDERQUERY= "WeChatWebPayOrderQuery.xml";
	/**  查询订单(通知查询)  **/
	public static final String WECHATWEBPAY_NOTIFYQUERY= "WeChatWebPayNotifyQuery.xml";
	/**  退款详情  **/
	public static final String WECHATWEBPAY_REFUNDDETAIL= "WeChatWebPayRefundDetail.xml";
	
	/** 通知URL **/
	public static String NOTIFYURL;
	/** 返回URL **/
	public static String RETURNURL;
	/** paramName:partner **/
	public static String PARTNER;
	/** 初始化resource  **/
	static {
		// This block comes after the field initializers, so the values read by init replace the
		// defaults of 30 and POST. A missing bundle or key makes class loading fail with an
		// ExceptionInInitializerError.
		init();
	}
	
	/**
	 * It is public, so calling it again reassigns every configured field. Each key must exist, and
	 * timeout must be a plain integer, or getString or parseInt throws.
	 */
	public static void init() {
		resource = ResourceBundle.getBundle(CONFIG);
        KEY = resource.getString("key");
        TIMEOUT = Integer.parseInt(resource.getString("timeout"));
        METHOD = resource.getString("method");
        NOTIFYURL = resource.getString("notify_url");
        RETURNURL = resource.getString("return_url");
        PARTNER = resource.getString("partner");
	}
	 /**
     * 获取参数字符串
     */
    public static String getProperties(String propKey) throws WeChatPayException {
        if (resource == null) {
            throw new WeChatPayException(WeChatPayResCode.RTN1005);
        }
        String propValue = resource.getString(propKey);
        // ResourceBundle.getString throws for an absent key instead of returning null. This check
        // therefore catches keys that are present but empty, and reports them as RTN1006 with the
        // key name.
        if (propValue == null || "".equals(propValue)) {
            throw new WeChatPayException(WeChatPayResCode.RTN1006.getCode(), "properties:" + propKey + " is empty!");
        }
        return propValue;
    }
}
