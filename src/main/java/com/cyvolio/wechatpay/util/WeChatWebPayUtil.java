/*
 * Builds, sends and decodes web-payment gateway calls driven by XML face files on the classpath.
 * callHttpClient runs the steps in order. getMapFromParams reads the required parameter list from
 * the face file, fills it by reflection from same-named String fields on the request, applies
 * defaults and signs it. getFaceURL resolves the endpoint through a property key named in the face
 * file. getFullUrl encodes the parameters into a query string. The XML reply is then parsed, its
 * signature checked, and the result mapped onto WeChatWebPayRes. getWechatQueryResponse separately
 * signs and posts an XML order query.
 */
package com.cyvolio.wechatpay.util;

import com.cyvolio.wechatpay.bean.WeChatWebPayReq;
import com.cyvolio.wechatpay.bean.WeChatWebPayRes;
import com.cyvolio.wechatpay.constant.WeChatPayResCode;
import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;
import com.cyvolio.wechatpay.exception.WeChatPayException;
import com.cyvolio.wechatpay.http.TenpayHttpClient;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ClassName:WeChatWebPayUtil</p>
 * <p>Description: WeChatWebPayUtil</p>
 */
public class WeChatWebPayUtil {
    private static final Logger LOG = LoggerFactory.getLogger(WeChatWebPayUtil.class);
    /**
     * 某些不需要进行校验
     **/
    public static final String[] EXPPARAM = { "sign" };

    /**
     * getMustParamMap
     * @param fileName fileName
     * @return Map
     * @throws Exception Exception
     */
    public static Map<String, String> getMustParamMap(String fileName) throws Exception {
        if (fileName == null || "".equals(fileName)) {
            throw new WeChatPayException(WeChatPayResCode.RTN1001.getCode(), "FaceFileName is empty!");
        }
        Map<String, String> map = new HashMap<String, String>();
        SAXReader reader = new SAXReader();
        // The face file is loaded from FACEPACKAGE plus fileName on the classpath. For example,
        // WeChatWebPayOrderReq.xml resolves to
        // com/cyvolio/wechatwebpay/xml/WeChatWebPayOrderReq.xml.
        InputStream is = WeChatWebPayUtil.class.getClassLoader().getResourceAsStream(WeChatWebPayConfig.FACEPACKAGE + fileName);
        Document document = reader.read(is);
        // Each service/param element adds one entry: its name text is the key and its dvalue text,
        // if present, is the default. Params without a name are skipped, and a repeated name keeps
        // its last value.
        List<Node> nodeList = document.selectNodes("//service/param");
        for (int i = 0; i < nodeList.size(); i++) {
            Element param = (Element) nodeList.get(i);
            Element name = param.element("name");
            Element dvalue = param.element("dvalue");

            if (name != null) {
                if (dvalue == null || "".equals(dvalue)) {
                    map.put(name.getText(), null);
                } else {
                    map.put(name.getText(), dvalue.getText());
                }
            }
        }

        return map;
    }
    
    /**
     * getMapFromParams
     * @param obj obj
     * @param faceFileName faceFileName
     * @return Map
     * @throws Exception Exception
     */
    public static Map<String, String> getMapFromParams(Object obj, String faceFileName) throws Exception {
        // A TreeMap keeps keys in alphabetical order, which is the order getFullUrl later writes
        // them into the query string.
        SortedMap<String, String> res = new TreeMap<String, String>();
        Map<String, String> params = WeChatWebPayUtil.getMustParamMap(faceFileName);
        LOG.info("faceFileName:{},params size:{}", faceFileName, params.size());
        Iterator<String> it = params.keySet().iterator();
        while (it.hasNext()) {
            String param = it.next();
            String dvalue = params.get(param);
            // The request's own class must declare a String field with exactly the param name.
            // Inherited fields are not found, and a missing field throws NoSuchFieldException.
            Field field = obj.getClass().getDeclaredField(param);
            field.setAccessible(true);
            String value = (String) field.get(obj);
            // A set field wins. An exempt name is kept even when null. Otherwise the face-file
            // default is used, and a param with neither a value nor a default is rejected as
            // RTN1001. For example, body="x" and total_fee=null with default "1" give {body=x,
            // total_fee=1}.
            if (value != null || isExpParam(param)) {
                res.put(param, value);
            } else {
                if (dvalue == null || "".equals(dvalue)) {
                    String message = "according to faceFile[" + faceFileName + "] param [" + param + "] can not be null!";
                    throw new WeChatPayException(WeChatPayResCode.RTN1001.getCode(), message);
                }
                res.put(param, dvalue);
            }
        }
        // Signing runs on the completed, sorted map, so every default and exempt entry is already
        // in place when SignUtil.createSign receives it.
        SignUtil.createSign(res, WeChatWebPayConfig.ENCODING);
        return res;
    }
    
    /**
     * getFaceURL
     * @param fileName fileName
     * @return String
     * @throws Exception Exception
     */
    public static String getFaceURL(String fileName) throws Exception {
        SAXReader reader = new SAXReader();
        InputStream is = WeChatWebPayUtil.class.getClassLoader().getResourceAsStream(WeChatWebPayConfig.FACEPACKAGE + fileName);
        Document document = reader.read(is);
        // The service element's urlName attribute holds a property key, not a URL. The endpoint is
        // therefore looked up in wechatwebpay.properties, and a missing or empty entry fails in
        // getProperties.
        Node node = document.selectSingleNode("//service");
        String urlName = node.valueOf("@urlName");
        String url = WeChatWebPayConfig.getProperties(urlName);
        LOG.debug("urlName:{},url:{}", urlName, url);
        return url;
    }
    
    /**
     * isExpParam
     * @param paramName paramName
     * @return boolean
     */
    public static boolean isExpParam(String paramName) {
        for (int i = 0; i < EXPPARAM.length; i++) {
            if (EXPPARAM[i].equals(paramName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * getFullUrl
     * @param url url
     * @param params params
     * @return String
     */
    public static String getFullUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // Produces url?k1=v1&k2=v2 in the map's iteration order, with each value URL-encoded. For
        // example, {a="x y", b="1"} becomes url?a=x+y&b=1, and an empty map leaves a trailing "?".
        sb.append(url).append("?");
        Iterator<String> it = params.keySet().iterator();
        boolean isFirst = true;
        while (it.hasNext()) {
            String key = it.next();
            String value = "";
            try {
                // Every Java platform must support UTF-8, so the empty-string fallback after the
                // swallowed exception is not expected to be reached.
                value = URLEncoder.encode(params.get(key), WeChatWebPayConfig.ENCODING);
            } catch (UnsupportedEncodingException e) {
            }
            if (isFirst) {
                sb.append(key).append("=").append(value);
                isFirst = false;
            } else {
                sb.append("&").append(key).append("=").append(value);
            }

        }
        LOG.info("full url is:{}", sb.toString());
        return sb.toString();
    }

    /**
     * callHttpClient
     * @param weChatWebPayReq weChatWebPayReq
     * @return WeChatWebPayRes
     * @throws Exception Exception
     */
    public static WeChatWebPayRes callHttpClient(WeChatWebPayReq weChatWebPayReq) throws Exception {
        String orderId = weChatWebPayReq.getOut_trade_no();
        String faceFileName = weChatWebPayReq.getFaceFileName();
        // Parameters are validated before the URL is resolved, so a missing required value fails
        // before any endpoint lookup or network call.
        Map<String, String> params = WeChatWebPayUtil.getMapFromParams(weChatWebPayReq, faceFileName);
        String url = WeChatWebPayUtil.getFaceURL(weChatWebPayReq.getFaceFileName());
        String reqContent = WeChatWebPayUtil.getFullUrl(url, params);
        LOG.info("orderId:{},reqContent:{}", orderId, reqContent);
        TenpayHttpClient client = new TenpayHttpClient();
        client.setReqContent(reqContent);
        client.setTimeOut(WeChatWebPayConfig.TIMEOUT);
        client.setMethod(WeChatWebPayConfig.METHOD);
        boolean callRes = client.call();
        if (callRes) {
            String resContent = client.getResContent();
            LOG.info("OrderId:{},TenpayHttpClient invoke success!resContent:\n{}", orderId, resContent);
            if (resContent == null || "".equals(resContent)) {
                LOG.error("OrderId:{},TenpayHttpClient invoke fail!resContent is empty!", orderId);
                throw new WeChatPayException(WeChatPayResCode.RTN1007);
            }
            Map<String, String> resMap = WeChatWebPayUtil.getMapFromRes(resContent);
            // The signature is verified with the charset the reply names in input_charset, not
            // with the configured ENCODING.
            String encoding = resMap.get("input_charset");
            // A reply whose signature fails is rejected as RTN1003 before any of its content is
            // mapped or returned.
            boolean checkRes = SignUtil.checkSign(resMap, encoding);
            LOG.info("orderId:{},callHttpClient checkSign response:{}", orderId, checkRes);
            if (!checkRes) {
                LOG.error("orderId:{},callHttpClient checkSign fail!", orderId);
                throw new WeChatPayException(WeChatPayResCode.RTN1003);
            }
            WeChatWebPayRes weChatWebPayRes = (WeChatWebPayRes) AnalysisUtil.getObjectFromMap(resMap, WeChatWebPayRes.class);
            if(weChatWebPayRes == null){
                LOG.error("orderId:{},getObjectFromMap return null!", orderId);
                throw new WeChatPayException(WeChatPayResCode.RTN1004);
            }
            
            return weChatWebPayRes;
        } else {
            // 调用失败直接认为失败
            String errMsg = client.getErrInfo();
            LOG.error("OrderId:{},TenpayHttpClient invoke fail!errMsg:{}", orderId, errMsg);
            throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), errMsg);
        }
    }

    /**
     * getMapFromRes
     * @param resContent resContent
     * @return Map
     * @throws Exception Exception
     */
    public static Map<String, String> getMapFromRes(String resContent) throws Exception {
        return AnalysisUtil.doXMLParse(resContent);
    }

    /**
     * 微信支付V3订单查询：签名后的XML提交到v3_orderquery_url
     * @param transactionId 微信订单号
     * @param outTradeNo 商户订单号
     * @param appId appId
     * @param partnerId 商户号(mch_id)
     * @param partnerKey 商户密钥
     * @return 网关返回的XML
     * @throws Exception Exception
     */
    public static String getWechatQueryResponse(String transactionId, String outTradeNo, String appId,
            String partnerId, String partnerKey) throws Exception {
        SortedMap<String, String> params = new TreeMap<String, String>();
        params.put("appid", appId);
        params.put("mch_id", partnerId);
        params.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
        params.put("out_trade_no", outTradeNo);
        params.put("transaction_id", transactionId);
        // The signature is computed before sign is added, so it covers only the five fields above.
        // The sorted map then places sign in alphabetical position in the XML.
        params.put(WeChatWebPayConfig.SIGN, SignUtil.getSign(params, partnerKey, WeChatWebPayConfig.ENCODING));
        StringBuilder xml = new StringBuilder("<xml>");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null or empty values are left out of the XML, so passing only one of transactionId
            // or outTradeNo sends just that identifier.
            if (entry.getValue() != null && !"".equals(entry.getValue())) {
                xml.append("<").append(entry.getKey()).append(">").append(entry.getValue())
                    .append("</").append(entry.getKey()).append(">");
            }
        }
        xml.append("</xml>");
        String url = WeChatWebPayConfig.getProperties("v3_orderquery_url");
        LOG.info("orderId:{},V3 orderquery url:{},request:{}", outTradeNo, url, xml);
        // The reply is returned exactly as received; no parsing or signature check happens here.
        String response = HttpClientUtils.doPostXML(url, xml.toString(), null);
        LOG.info("orderId:{},V3 orderquery response:{}", outTradeNo, response);
        return response;
    }

    /**
     * getWeChatWebPayResFromMap
     * @param resMap resMap
     * @return WeChatWebPayRes
     */
    public static WeChatWebPayRes getWeChatWebPayResFromMap(Map<String, String> resMap) {
        WeChatWebPayRes weChatWebPayRes = new WeChatWebPayRes();
        Iterator<String> it = resMap.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String value = resMap.get(key);
            // Each key is matched to a same-named field declared on WeChatWebPayRes. Empty keys
            // and keys with no such field are skipped, and a failed assignment is logged while the
            // loop moves on to the next key.
            if (key == null || "".equals(key)) {
                continue;
            }
            try {
                Field field = WeChatWebPayRes.class.getDeclaredField(key);
                field.setAccessible(true);
                // Setting a String into a field of another type throws IllegalArgumentException.
                // That is caught and logged below, and the field is left unset.
                field.set(weChatWebPayRes, value);
            } catch (NoSuchFieldException e) {
                LOG.debug("No such field:{}", key);
                continue;
            } catch (IllegalArgumentException e) {
                LOG.error("", e);
            } catch (IllegalAccessException e) {
                LOG.error("", e);
            }

        }
        return weChatWebPayRes;
    }

    /**
     * parseStrToMap
     * @param resContent resContent
     * @return Map
     */
    public static Map<String, String> parseStrToMap(String resContent) {
        Map<String, String> resMap = new HashMap<String, String>();
        // The input is split on "&" and each part on "=", keeping only parts with exactly one key
        // and one value. For example, "a=1&b=2&c&d=" gives {a=1, b=2}, and "c" and "d=" are logged
        // and dropped.
        String[] params = resContent.trim().split("\\&");

        for (int i = 0; i < params.length; i++) {
            String param = params[i];
            String[] keyValue = param.split("\\=");
            if (keyValue.length != 2) {
                LOG.error("can not parse param:{}", param);
                continue;
            }
            String key = keyValue[0];
            String value = keyValue[1];
            // Values are stored as found, without URL decoding, and a repeated key keeps its last
            // value.
            resMap.put(key, value);
        }
        return resMap;
    }

}
