/*
 * Queries public-account payment orders. doQuery first gets an access token from getTokenFromVip.
 * It then posts a hand-built JSON body to the configured query URL, with the token in the query
 * string, and maps the JSON reply onto WeChatPubOrderQueryRes. getTokenFromVip signs a GET request
 * to a configured token service with SHA-1 over id, key and the current seconds, then returns the
 * token that comes back. Both methods turn a transport failure or a non-zero return code into a
 * WeChatPayException with code RTN1004.
 */
package com.cyvolio.wechatpay.util;

import com.cyvolio.wechatpay.bean.WeChatPubOrderQueryRes;
import com.cyvolio.wechatpay.bean.WeChatPubPayReq;
import com.cyvolio.wechatpay.constant.TokenInfo;
import com.cyvolio.wechatpay.constant.WeChatPayResCode;
import com.cyvolio.wechatpay.constant.WeChatPubPayConfig;
import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;
import com.cyvolio.wechatpay.exception.WeChatPayException;
import com.cyvolio.wechatpay.http.TenpayHttpClient;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ClassName:WeChatPubPayUtil</p>
 * <p>Description:公众号支付工具类</p>
 */
public class WeChatPubPayUtil {
    private static final Logger LOG = LoggerFactory.getLogger(WeChatPubPayUtil.class);
    
    /**
     * doQuery
     * @param weChatPubPayReq weChatPubPayReq
     * @return WeChatPubOrderQueryRes
     * @throws Exception Exception
     */
    public static WeChatPubOrderQueryRes doQuery(WeChatPubPayReq weChatPubPayReq) throws Exception {

        // A new token is fetched for every query and nothing here caches it, so each doQuery makes
        // two HTTP calls.
        String token = getTokenFromVip(weChatPubPayReq.getAppId());

        StringBuilder urlSb = new StringBuilder();
        urlSb.append(WeChatPubPayConfig.QUERYORDERURL).append("?access_token=").append(token);

        StringBuilder postDataSb = new StringBuilder();
        // Field names and order here form the body the query endpoint receives. Values are taken
        // unchanged from the request bean's getters.
        postDataSb.append("{\"appid\":\"").append(weChatPubPayReq.getAppId()).append("\",");
        postDataSb.append("\"package\":\"").append(weChatPubPayReq.getWeChatPayPackage()).append("\",");
        postDataSb.append("\"timestamp\":\"").append(weChatPubPayReq.getTimeStamp()).append("\",");
        postDataSb.append("\"app_signature\":\"").append(weChatPubPayReq.getPaySign()).append("\",");
        postDataSb.append("\"sign_method\":\"").append(weChatPubPayReq.getSignType()).append("\"}");

        TenpayHttpClient client = new TenpayHttpClient();
        client.setTimeOut(WeChatPubPayConfig.TIMEOUT);
        // The timeout comes from the public-account config but the HTTP method comes from the
        // web-pay config. Changing method in wechatwebpay.properties therefore also changes this
        // call.
        client.setMethod(WeChatWebPayConfig.METHOD);
        LOG.info("URL:{},postData:{}", WeChatPubPayConfig.QUERYORDERURL, postDataSb.toString());
        boolean callRes = client.callWithPostData(urlSb.toString(), postDataSb.toString());

        if (callRes) {
            String resContent = client.getResContent();
            LOG.info("resContent:{}", resContent);
            if (resContent == null || "".equals(resContent)) {
                LOG.error("resContent is empty!");
                throw new WeChatPayException(WeChatPayResCode.RTN1007);
            }

            ObjectMapper mapper = new ObjectMapper();
            WeChatPubOrderQueryRes queryRes = mapper.readValue(resContent, WeChatPubOrderQueryRes.class);
            // Only errcode "0" is success. Any other value, including a missing errcode, becomes
            // RTN1004 with both errcode and errmsg in the message.
            if (!"0".equals(queryRes.getErrcode())) {
                LOG.error("TenpayHttpClient invoke fail!rtn:{}", queryRes.getErrcode());
                throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), "errorcode=" + queryRes.getErrcode() + ",errmsg=" + queryRes.getErrmsg());
            }
            return queryRes;
        } else {
            // 调用失败直接认为失败
            String errMsg = client.getErrInfo();
            LOG.error("TenpayHttpClient invoke fail!errMsg:{}", errMsg);
            throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), errMsg);
        }
    }

    /**
     * getTokenFromVip
     * @param appId appId
     * @return accessToken
     * @throws Exception Exception
     */
    public static String getTokenFromVip(String appId) throws Exception {
        TokenInfo tokenInfo = WeChatPubPayConfig.getTokenInfo(appId);

        String time = String.valueOf(System.currentTimeMillis() / 1000);

        // The signature input is id + key + seconds. For example, id "a", key "b" and time "100"
        // are hashed as "ab100". The key itself never goes into the URL.
        String beforeSign = new StringBuilder(tokenInfo.getTokenId()).append(tokenInfo.getTokenKey()).append(time).toString();
        String sign = ShaUtil.getSha1(beforeSign);

        // Parameters are appended starting with "&", so the configured token URL must already
        // contain a query string.
        String url = new StringBuilder(tokenInfo.getTokenUrl()).append("&id=").append(tokenInfo.getTokenId())
            .append("&time=").append(time).append("&sign=").append(sign).toString();

        LOG.info("doTokenQuery reqContent:{}", url);
        TenpayHttpClient client = new TenpayHttpClient();
        client.setReqContent(url);
        client.setTimeOut(WeChatPubPayConfig.TIMEOUT);
        client.setMethod("GET");
        boolean callRes = client.call();
        if (callRes) {
            String resContent = client.getResContent();
            LOG.info("doTokenQuery response received");
            ObjectMapper mapper = new ObjectMapper();
            // A default Jackson ObjectMapper fails on JSON properties that TokenRes does not
            // declare, so extra fields in the reply throw here.
            TokenRes tokenRes = mapper.readValue(resContent, TokenRes.class);
            String rtn = tokenRes.getRtn();
            String token = tokenRes.getAccess_token();
            // Success is judged only by rtn "0"; the returned token is not checked for null or
            // empty.
            if (!"0".equals(rtn)) {
                LOG.error("TenpayHttpClient invoke fail!rtn:{}", rtn);
                throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), "errorcode=" + rtn);
            }

            return token;
        } else {
            // 调用失败直接认为失败
            String errMsg = client.getErrInfo();
            LOG.error("TenpayHttpClient invoke fail!errMsg:{}", errMsg);
            throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), errMsg);
        }

    }

}
