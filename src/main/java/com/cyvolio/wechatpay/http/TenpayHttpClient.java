/*
 * Sends one HTTP request to a payment gateway with Commons HttpClient and keeps the outcome in
 * fields: set reqContent (and optionally method and timeOut), call call() or callWithPostData,
 * then read getResContent on true or getErrInfo on false. Nothing is reset between calls, so after
 * a failure resContent still holds the previous reply; check the return value before reading it.
 */
package com.cyvolio.wechatpay.http;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ClassName:TenpayHttpClient</p>
 * <p>Description:调用财付通/微信支付接口的http客户端</p>
 */
public class TenpayHttpClient {
    private static final Logger LOG = LoggerFactory.getLogger(TenpayHttpClient.class);
    private static final String CHARSET = "UTF-8";

    /** 请求内容：完整URL(地址?参数) **/
    private String reqContent;
    /** 超时时间(秒) **/
    private int timeOut = 30;
    /** 请求方式 POST OR GET **/
    private String method = "POST";
    private String resContent;
    private String errInfo;

    /**
     * 发送reqContent：GET直接请求该URL；POST把?后的参数作为表单提交
     * @return 成功返回true，失败信息见getErrInfo
     */
    public boolean call() {
        // reqContent must be set first, or indexOf throws NullPointerException. Only a POST with a
        // '?' after position 0 is split: "x?a=1" posts the form a=1 to "x"; a GET, or a POST
        // without a query part, fetches the whole reqContent with GET.
        int index = reqContent.indexOf('?');
        if ("POST".equalsIgnoreCase(method) && index > 0) {
            return post(reqContent.substring(0, index), reqContent.substring(index + 1), "application/x-www-form-urlencoded");
        }
        return execute(new GetMethod(reqContent));
    }

    /**
     * 向url提交postData
     * @return 成功返回true，失败信息见getErrInfo
     */
    public boolean callWithPostData(String url, String postData) {
        return post(url, postData, "text/plain");
    }

    private boolean post(String url, String postData, String contentType) {
        PostMethod postMethod = new PostMethod(url);
        try {
            postMethod.setRequestEntity(new StringRequestEntity(postData, contentType, CHARSET));
        } catch (UnsupportedEncodingException e) {
            errInfo = e.getMessage();
            return false;
        }
        return execute(postMethod);
    }

    private boolean execute(HttpMethod httpMethod) {
        HttpClient httpClient = new HttpClient();
        // timeOut is in seconds and becomes milliseconds for both the connect and the read
        // timeout; a new HttpClient per call means connections are not reused.
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(timeOut * 1000);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(timeOut * 1000);
        try {
            int httpStatus = httpClient.executeMethod(httpMethod);
            // Any status but 200, other 2xx codes included, counts as failure and the body is not
            // read.
            if (httpStatus != HttpStatus.SC_OK) {
                errInfo = "httpStatus:" + httpStatus;
                return false;
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            resContent = new String(httpMethod.getResponseBody(), CHARSET);
            return true;
        } catch (Exception e) {
            LOG.error("call " + httpMethod.getPath() + " fail:", e);
            errInfo = e.toString();
            return false;
        } finally {
            // Runs on every path, so the connection is released even after an error.
            httpMethod.releaseConnection();
        }
    }

    public void setReqContent(String reqContent) {
        this.reqContent = reqContent;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getResContent() {
        return resContent;
    }

    public String getErrInfo() {
        return errInfo;
    }
}
