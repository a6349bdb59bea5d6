/*
 * A checked exception that carries a string error code with its message. One constructor takes
 * both values directly; the other copies the code and message from a WeChatPayResCode.
 */
package com.cyvolio.wechatpay.exception;

import com.cyvolio.wechatpay.constant.WeChatPayResCode;

/**
 * <p>ClassName:WeChatPayException</p>
 * <p>Description: 微信支付业务异常类 </p>
 */
public class WeChatPayException extends Exception {
    private static final long serialVersionUID = 1L;
    /**
     * 错误码
     */
    private String errCode;
    /**
     * 构造函数
     *
     * @param errCode 错误码
     * @param Msg     错误信息
     */
    public WeChatPayException(String errCode, String Msg) {
        super(Msg);
        this.errCode = errCode;
    }
    
    /**
     * 构造函数
     *
     * @param resCode 错误码
     */
    public WeChatPayException(WeChatPayResCode resCode) {
        super(resCode.getMsg());
        this.errCode = resCode.getCode();
    }
    
    /**
     * 获取错误码
     *
     * @return errCode
     */
    public String getErrcode() {
        return errCode;
    }
    
    @Override
    public String toString() {
        // Renders as, for example, code "E1" with message "timeout" giving WeChatPayException
        // [errCode=E1 errMsg=timeout].
        final StringBuilder sb = new StringBuilder("WeChatPayException [");
        sb.append("errCode=").append(this.getErrcode());
        sb.append(" errMsg=").append(this.getMessage());
        sb.append("]");
        return sb.toString();
    }
}
