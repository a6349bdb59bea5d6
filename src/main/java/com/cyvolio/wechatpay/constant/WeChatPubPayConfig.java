/*
 * Loads wechatpubpay.properties once, in the static initializer run on first use of the class,
 * into public static settings and two appId-keyed maps of merchant and token entries. A missing
 * file or key, a non-numeric count, or an entry with fewer than four |-separated parts fails class
 * initialization, and later uses then get NoClassDefFoundError. After loading, getPartnerInfo and
 * getTokenInfo only read the maps.
 */
package com.cyvolio.wechatpay.constant;

import com.cyvolio.wechatpay.exception.WeChatPayException;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>ClassName:WeChatPubPayConfig</p>
 * <p>Description: 公众号支付配置类，读取wechatpubpay.properties</p>
 */
public class WeChatPubPayConfig {
	/**  config文件名		**/
	public static final String CONFIG = "wechatpubpay";
	/** 订单查询地址 **/
	public static String QUERYORDERURL;
	/**  请求超时时间(秒)  **/
	public static int TIMEOUT = 30;
	/** 通知URL **/
	public static String NOTIFYURL;
	/** paySign的签名方式 **/
	public static String SIGNTYPE;
	/** appId为空时使用partner_1 **/
	private static String DEFAULTAPPID;
	/** appId -> 商户参数 **/
	private static Map<String, WeChatPubPayPartanerInfo> partners = new HashMap<String, WeChatPubPayPartanerInfo>();
	/** appId -> 获取token的参数 **/
	private static Map<String, TokenInfo> tokens = new HashMap<String, TokenInfo>();

	static {
		ResourceBundle resource = ResourceBundle.getBundle(CONFIG);
		QUERYORDERURL = resource.getString("queryorderurl");
		// Overwrites the default of 30 seconds; timeout is required, since getString throws
		// MissingResourceException for an absent key.
		TIMEOUT = Integer.parseInt(resource.getString("timeout"));
		NOTIFYURL = resource.getString("notifyurl");
		SIGNTYPE = resource.getString("signtype");
		int totalPartner = Integer.parseInt(resource.getString("totalPartner"));
		for (int iCount = 1; iCount <= totalPartner; iCount++) {
			//appId|partnerId|partnerKey|paySignKey
			String[] sInfo = resource.getString("partner_" + iCount).split("\\|");
			// A later entry with the same appId replaces the earlier one, while DEFAULTAPPID still
			// names partner_1's appId, so the default then resolves to the later entry.
			partners.put(sInfo[0], new WeChatPubPayPartanerInfo(sInfo[0], sInfo[1], sInfo[2], sInfo[3]));
			if (iCount == 1) {
				DEFAULTAPPID = sInfo[0];
			}
		}
		int totalToken = Integer.parseInt(resource.getString("totalToken"));
		for (int iCount = 1; iCount <= totalToken; iCount++) {
			//appId|tokenId|tokenKey|tokenUrl
			String[] sInfo = resource.getString("token_" + iCount).split("\\|");
			tokens.put(sInfo[0], new TokenInfo(sInfo[1], sInfo[2], sInfo[3]));
		}
	}

	/**
	 * 根据appId获取商户参数，appId为空时取partner_1
	 */
	public static WeChatPubPayPartanerInfo getPartnerInfo(String appId) throws WeChatPayException {
		// null and empty appId both fall back to partner_1; with totalPartner 0, DEFAULTAPPID
		// stays null, nothing is found and RTN1006 is thrown.
		WeChatPubPayPartanerInfo info = partners.get(appId == null || "".equals(appId) ? DEFAULTAPPID : appId);
		if (info == null) {
			throw new WeChatPayException(WeChatPayResCode.RTN1006.getCode(), "no partner info for appId:" + appId);
		}
		return info;
	}

	/**
	 * 根据appId获取token参数
	 */
	public static TokenInfo getTokenInfo(String appId) throws WeChatPayException {
		// There is no default here, so a null or empty appId throws unless such a key was loaded.
		TokenInfo info = tokens.get(appId);
		if (info == null) {
			throw new WeChatPayException(WeChatPayResCode.RTN1006.getCode(), "no token info for appId:" + appId);
		}
		return info;
	}
}
