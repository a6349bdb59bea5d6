package com.cyvolio.wechatpay.util;

import java.math.BigDecimal;

/**
 * <p>ClassName:UnitArith</p>
 * <p>Description:金额单位换算</p>
 */
public class UnitArith {
    /**
     * 分转元，保留两位小数，如"1" -> "0.01"
     * @param fen 分
     * @return 元
     */
    public static String fenToyuan(String fen) {
        return new BigDecimal(fen).movePointLeft(2).setScale(2).toPlainString();
    }
}
