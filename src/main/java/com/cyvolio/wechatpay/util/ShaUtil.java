package com.cyvolio.wechatpay.util;

import java.util.SortedMap;

/**
 * <p>ClassName:ShaUtil</p>
 * <p>Description:SHA1签名工具类</p>
 */
public class ShaUtil {
    /**
     * getSha1
     * @param str 原文(UTF-8)
     * @return 小写16进制的SHA1值
     */
    public static String getSha1(String str) {
        return MD5Util.hexDigest("SHA-1", str, "UTF-8");
    }

    /**
     * 参数按key排序拼成key1=value1&key2=value2...后做SHA1
     * @param params params
     * @return sign
     */
    public static String createSHA1Sign(SortedMap<String, String> params) {
        return getSha1(AnalysisUtil.getKeyValueStr(params));
    }
}
