/*
 * Signs and checks Tenpay web-pay parameters with the fixed WeChatWebPayConfig.KEY: createSign
 * writes the sign entry into the caller's map, and checkSign recomputes the signature and compares
 * it ignoring case.
 */
package com.cyvolio.wechatpay.util;

import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <p>ClassName:SignUtil</p>
 * <p>Description:网页支付(财付通)签名工具类</p>
 */
public class SignUtil {
    /**
     * 计算签名并放入map的sign
     * @param map 参数
     * @param encoding 编码
     */
    public static void createSign(Map<String, String> map, String encoding) {
        map.put(WeChatWebPayConfig.SIGN, getSign(map, WeChatWebPayConfig.KEY, encoding));
    }

    /**
     * 验证map中的sign
     * @param map 参数
     * @param encoding 编码，可为空
     * @return boolean
     */
    public static boolean checkSign(Map<String, String> map, String encoding) {
        String sign = map.get(WeChatWebPayConfig.SIGN);
        return sign != null && sign.equalsIgnoreCase(getSign(map, WeChatWebPayConfig.KEY, encoding));
    }

    /**
     * 参数按key排序(去掉sign和空值)拼成key1=value1&...&key=key，MD5后转大写
     */
    static String getSign(Map<String, String> map, String key, String encoding) {
        // A TreeMap copy sorts the keys and leaves the caller's map untouched; dropping sign first
        // lets checkSign hash the same text createSign did. Example: {b=2, a=1, sign=X} hashes
        // "a=1&b=2&key=" plus the key.
        SortedMap<String, String> params = new TreeMap<String, String>(map);
        params.remove(WeChatWebPayConfig.SIGN);
        String str = AnalysisUtil.getKeyValueStr(params) + "&key=" + key;
        return MD5Util.MD5Encode(str, encoding).toUpperCase();
    }
}
