package com.cyvolio.wechatpay.util;

import java.security.MessageDigest;

/**
 * <p>ClassName:MD5Util</p>
 * <p>Description:MD5工具类</p>
 */
public class MD5Util {
    /**
     * MD5Encode
     * @param origin 原文
     * @param charset 编码，为空时用平台默认编码
     * @return 小写16进制的MD5值
     */
    public static String MD5Encode(String origin, String charset) {
        return hexDigest("MD5", origin, charset);
    }

    /**
     * 计算摘要
     * @param algorithm MD5, SHA-1
     * @param origin 原文
     * @param charset 编码，为空时用平台默认编码
     * @return 小写16进制的摘要
     */
    static String hexDigest(String algorithm, String origin, String charset) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] bytes = charset == null || "".equals(charset) ? origin.getBytes() : origin.getBytes(charset);
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalArgumentException(algorithm + " digest fail,charset:" + charset, e);
        }
    }
}
