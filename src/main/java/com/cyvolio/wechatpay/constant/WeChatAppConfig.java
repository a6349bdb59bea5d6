/*
 * Reads the app-pay bundle once, at class load, into a map from appId to credentials, and also
 * serves raw global keys from that same bundle.
 */
package com.cyvolio.wechatpay.constant;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>ClassName:WeChatAppConfig</p>
 * <p>Description: app支付配置类，读取wechatapppay.properties</p>
 */
public class WeChatAppConfig {
	/**  config文件名		**/
	public static final String CONFIG = "wechatapppay";
	private static ResourceBundle resource = ResourceBundle.getBundle(CONFIG);
	/** appId -> 应用参数 **/
	private static Map<String, WeChatAppConfigInfo> configInfos = new HashMap<String, WeChatAppConfigInfo>();

	static {
		// Reads app_1 through app_totalApp; a totalApp of zero or less leaves the map empty.
		int totalApp = Integer.parseInt(resource.getString("totalApp"));
		for (int iCount = 1; iCount <= totalApp; iCount++) {
			//appid|appkey|partner|partnerkey
			String[] sInfo = resource.getString("app_" + iCount).split("\\|");
			// Fewer than four |-separated fields fails class loading, and a repeated appId keeps
			// the later entry.
			configInfos.put(sInfo[0], new WeChatAppConfigInfo(sInfo[0], sInfo[1], sInfo[2], sInfo[3]));
		}
	}

	/**
	 * @return 未配置的appId返回null
	 */
	public static WeChatAppConfigInfo getWeChatAppConfigInfoByAppId(String appId) {
		return configInfos.get(appId);
	}

	/**
	 * 获取全局配置，如prepay_url、notify_url、queryOrderUrl
	 */
	public static String getGlobalConfig(String key) {
		// An absent key throws MissingResourceException, unlike the null returned by the appId
		// lookup above.
		return resource.getString(key);
	}
}
