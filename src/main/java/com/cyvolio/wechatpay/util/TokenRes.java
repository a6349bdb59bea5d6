/*
 * A package-private bean that Jackson fills from the token service's JSON. The setters map the
 * properties rtn and access_token, and rtn "0" marks success.
 */
package com.cyvolio.wechatpay.util;

/**
 * <p>ClassName:TokenRes</p>
 * <p>Description:获取token的返回结果</p>
 */
class TokenRes {
    private String rtn;
    private String access_token;

    public String getRtn() {
        return rtn;
    }

    public void setRtn(String rtn) {

        this.rtn = rtn;
    }

    public String getAccess_token() {
   
        return access_token;
    }

    public void setAccess_token(String access_token) {

        this.access_token = access_token;
    }

}
