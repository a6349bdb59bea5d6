/*
 * Creates and checks the signed requests for WeChat app payment, using one configInfo that the
 * constructor looks up by appId. getPayInfo gets an access token, builds an MD5-signed package in
 * createPackage, SHA1-signs the request fields, posts them as JSON to the configured prepay URL,
 * and returns a second SHA1-signed field set for the client app. checkSign works out the MD5 sign
 * of a received parameter map again and compares it with the map's own sign. executeOrderQuery
 * posts a signed order-status query through TenpayHttpClient and throws on failure.
 * executeOrderQuery2 turns that call into a result/message map.
 */
package com.cyvolio.wechatpay.client;

import com.cyvolio.wechatpay.bean.OrderInfo;
import com.cyvolio.wechatpay.bean.WeChatAppOrderQueryRes;
import com.cyvolio.wechatpay.bean.WeChatAppPayReq;
import com.cyvolio.wechatpay.constant.WeChatAppConfig;
import com.cyvolio.wechatpay.constant.WeChatAppConfigInfo;
import com.cyvolio.wechatpay.constant.WeChatPayResCode;
import com.cyvolio.wechatpay.exception.WeChatPayException;
import com.cyvolio.wechatpay.http.TenpayHttpClient;
import com.cyvolio.wechatpay.util.AnalysisUtil;
import com.cyvolio.wechatpay.util.DateUtil;
import com.cyvolio.wechatpay.util.HttpClientUtils;
import com.cyvolio.wechatpay.util.MD5Util;
import com.cyvolio.wechatpay.util.ShaUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微信app支付客户端
 */

public class WeChatAppPayClient {

	private static final Logger LOG = LoggerFactory.getLogger(WeChatAppPayClient.class);

	/**
	 * Set once in the constructor from the appId. getPayInfo and checkSign pass through
	 * checkConfigInfo first, so a null value fails there with RTN1006.
	 */
	private WeChatAppConfigInfo configInfo;

	public WeChatAppPayClient(String appId) {
		this.configInfo = WeChatAppConfig.getWeChatAppConfigInfoByAppId(appId);
	}

	/**
	 * 获取微信支付时需要用的参数
	 * @throws Exception 
	 */
	public Map<String, String> getPayInfo(WeChatAppPayReq weChatAppPayReq) throws Exception {
		LOG.info("getPrepayId weChatAppPayReq:{}", weChatAppPayReq);
		// Must run before any configInfo getter below, so a missing config fails with a coded
		// exception.
		this.checkConfigInfo();

		//获取Access_Token
		String access_token = WechatAppPayTokenClient.getTokenByAppid(configInfo.getAppid());

		//组装Package
		String packageStr = this.createPackage(weChatAppPayReq);

		// The TreeMap keeps keys in ascending order, so both the signed fields and the JSON built
		// later follow the order app_signature, appid, noncestr, package, sign_method, timestamp,
		// traceid.
		SortedMap<String, String> appMap = new TreeMap<String, String>();
		appMap.put("appid", configInfo.getAppid());
		appMap.put("appkey", configInfo.getAppkey());
		// The order id doubles as the nonce string, and resMap reuses it as nonceStr.
		appMap.put("noncestr", weChatAppPayReq.getOrderId());
		appMap.put("package", packageStr);
		// Unix seconds from integer division, e.g. 1700000000123 ms gives "1700000000".
		appMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		appMap.put("traceid", weChatAppPayReq.getUserid());

		//生成app签名 : app_signature
		String app_signature = ShaUtil.createSHA1Sign(appMap);

		// appkey goes into the SHA1 input but is removed before serialising, so it is never
		// posted.
		appMap.remove("appkey");
		LOG.debug("createSHA1Sign appMap:{}", appMap);
		appMap.put("app_signature", app_signature);
		appMap.put("sign_method", "sha1");

		//向微信发送请求，获取预支付订单号
		StringBuilder postData = new StringBuilder();
		postData.append("{");
		boolean isFirst = true;
		// Writes each entry as "key":"value", putting a comma only before entries after the first.
		for (Iterator<Entry<String, String>> it = appMap.entrySet().iterator(); it.hasNext();) {
			Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if (isFirst) {
				postData.append("\"").append(key).append("\"").append(":").append("\"").append(value).append("\"");
				isFirst = false;
			} else {
				postData.append(",").append("\"").append(key).append("\"").append(":").append("\"").append(value).append(
						"\"");
			}

		}
		postData.append("}");

		String prepayUrlConfig = WeChatAppConfig.getGlobalConfig("prepay_url");
		// The token travels as a query parameter; the log line logs only the base URL.
		String prepay_url = prepayUrlConfig + "?access_token=" + access_token;
		LOG.info("getPrepayOrderInfo prepay_url:{},postData:{}", prepayUrlConfig, postData.toString());

		String response = HttpClientUtils.doPostXML(prepay_url, postData.toString(), null);
		LOG.info("getPrepayOrderInfo response:{}", response);

		// The response must carry a numeric errcode. If it is missing, the Integer unboxing throws
		// and the caller gets that exception.
		Map<String, Object> jsonMap = new ObjectMapper().readValue(response, Map.class);
		int errcode = (Integer) jsonMap.get("errcode");
		if (errcode == 0) {
			String prepayid = (String) jsonMap.get("prepayid");

			Map<String, String> resMap = new HashMap<String, String>();
			resMap.put("appId", configInfo.getAppid());
			resMap.put("partnerId", configInfo.getPartner());
			resMap.put("prepayId", prepayid);
			resMap.put("nonceStr", weChatAppPayReq.getOrderId());
			// A fresh timestamp, which may differ from the one signed in the prepay request.
			resMap.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
			resMap.put("packageValue", "Sign=WXPay");

			//最终签名sign
			SortedMap<String, String> appSignMap = new TreeMap<String, String>();
			appSignMap.put("appid", resMap.get("appId"));
			appSignMap.put("appkey", configInfo.getAppkey());
			appSignMap.put("noncestr", resMap.get("nonceStr"));
			appSignMap.put("package", resMap.get("packageValue"));
			appSignMap.put("partnerid", resMap.get("partnerId"));
			appSignMap.put("prepayid", resMap.get("prepayId"));
			appSignMap.put("timestamp", resMap.get("timeStamp"));

			String appSign = ShaUtil.createSHA1Sign(appSignMap);
			resMap.put("sign", appSign);

			return resMap;
		} else {
			String errmsg = (String) jsonMap.get("errmsg");
			// Any non-zero errcode becomes a WeChatPayException carrying the code as text and the
			// service's errmsg.
			throw new WeChatPayException(errcode + "", errmsg);
		}

	}

	/**
	 * Sorts the order fields by key, then signs them. The plain key-value string plus "&key=" and
	 * the partner key is MD5-hashed with UTF-8 and uppercased. The same fields, rendered through
	 * getKeyValueStrEnc, then get "&sign=" and that hash appended.
	 */
	private String createPackage(WeChatAppPayReq weChatAppPayReq) throws Exception {

		Map<String, Object> params = new TreeMap<String, Object>();
		params.put("bank_type", "WX");
		params.put("body", weChatAppPayReq.getProductName());
		params.put("fee_type", "1");
		params.put("input_charset", "UTF-8");
		params.put("notify_url", WeChatAppConfig.getGlobalConfig("notify_url"));
		params.put("out_trade_no", weChatAppPayReq.getOrderId());
		params.put("partner", configInfo.getPartner());
		params.put("spbill_create_ip", weChatAppPayReq.getClientIp());
		params.put("total_fee", weChatAppPayReq.getOrderAmt());

		String signKeyValue = AnalysisUtil.getKeyValueStr(params) + "&key=" + configInfo.getPartnerkey();
		LOG.debug("Md5Encrypt encode signKeyValue:{}", AnalysisUtil.getKeyValueStr(params));
		String packageSign = MD5Util.MD5Encode(signKeyValue, "UTF-8").toUpperCase();

		Map<String, String> encodeMap = new TreeMap<String, String>();
		// Each value must be a String, including the order amount, or the cast throws
		// ClassCastException.
		for (Iterator<Entry<String, Object>> it = params.entrySet().iterator(); it.hasNext();) {
			Entry<String, Object> entry = it.next();
			String key = entry.getKey();
			String value = (String) entry.getValue();
			encodeMap.put(key, value);
		}

		String packageStr = AnalysisUtil.getKeyValueStrEnc(encodeMap, "UTF-8") + "&sign=" + packageSign;

		LOG.info("createPackage packageStr:{}", packageStr);
		return packageStr;

	}

	private void checkConfigInfo() throws Exception {
		if (configInfo == null) {
			LOG.error("configInfo is empty!");
			throw new WeChatPayException(WeChatPayResCode.RTN1006);
		}
	}

	/**
	 * Signs a sorted copy of the map with "sign" removed, plus "&key=" and the partner key, hashes
	 * it with MD5 and compares it, case-sensitive, with the received sign. A missing sign, a
	 * missing config or any exception gives false.
	 */
	public boolean checkSign(Map<String, String> paramsMap) {
		try {
			this.checkConfigInfo();

			SortedMap<String, String> resMap = AnalysisUtil.parseMapToSortedMap(paramsMap);
			// The received sign must not be part of its own input.
			resMap.remove("sign");
			String paramsStr = AnalysisUtil.getKeyValueStr(resMap);
			LOG.info("checkSign paramsStr:{}", paramsStr);
			paramsStr = paramsStr + "&key=" + configInfo.getPartnerkey();

			String signLocal = MD5Util.MD5Encode(paramsStr, "UTF-8").toUpperCase();
			String signRemote = paramsMap.get("sign");
			LOG.info("checkSign signLocal:{},signRemote:{}", signLocal, signRemote);

			boolean res = signLocal.equals(signRemote);
			LOG.info("checkSign return:{}", res);
			return res;

		} catch (Exception e) {
			LOG.error("checkSign throws Exception:", e);
			return false;
		}
	}

	/**
	 * 订单查询
	 * @throws Exception 
	 */
	public WeChatAppOrderQueryRes executeOrderQuery(String orderId) throws Exception {

		// The token is fetched before the config null check the other public methods make, so
		// configInfo must be non-null here.
		String token = WechatAppPayTokenClient.getTokenByAppid(configInfo.getAppid());
		LOG.debug("token:{}", token == null ? null : "***");

		// The fields are in fixed order, out_trade_no then partner then the key. The same two
		// fields, without the key, form the posted package.
		String packageSignStr = "out_trade_no=" + orderId + "&partner=" + configInfo.getPartner() + "&key="
				+ configInfo.getPartnerkey();

		String packageSign = MD5Util.MD5Encode(packageSignStr, "").toUpperCase();
		String packageStr = new StringBuilder()
				.append("out_trade_no=")
				.append(orderId)
				.append("&partner=")
				.append(configInfo.getPartner())
				.append("&sign=")
				.append(packageSign)
				.toString();
		// Keeps the first ten digits of the 13-digit millisecond count, e.g. "1700000000123"
		// becomes "1700000000", which is seconds.
		String timeStamp = (System.currentTimeMillis() + "").substring(0, 10);
		// The SHA1 input lists appid, appkey, package and timestamp in that order. appkey is
		// signed but left out of the JSON body.
		String appBeforeSign = "appid=" + configInfo.getAppid() + "&appkey=" + configInfo.getAppkey() + "&package="
				+ packageStr + "&timestamp=" + timeStamp;
		LOG.info("orderId:{},package:{}", orderId, packageStr);

		String appSign = ShaUtil.getSha1(appBeforeSign);
		String queryOrderUrl = WeChatAppConfig.getGlobalConfig("queryOrderUrl");
		StringBuilder postBuilder = new StringBuilder();
		postBuilder.append(queryOrderUrl).append("?access_token=").append(token);

		StringBuilder postDataSb = new StringBuilder();
		postDataSb.append("{\"appid\":\"").append(configInfo.getAppid())
			.append("\",\"package\":\"").append(packageStr)
			.append("\",\"timestamp\":\"").append(timeStamp)
			.append("\",\"app_signature\":\"").append(appSign)
			.append("\",\"sign_method\":\"").append("SHA1")
			.append("\"}");

		TenpayHttpClient client = new TenpayHttpClient();
		client.setTimeOut(30);
		client.setMethod("POST");
		LOG.info("URL:{},postData:{}", queryOrderUrl, postDataSb.toString());
		// A false result means the transport call failed, and getErrInfo then holds the reason.
		boolean callRes = client.callWithPostData(postBuilder.toString(), postDataSb.toString());
		if (callRes) {
			String resContent = client.getResContent();
			LOG.info("resContent:{}", resContent);
			// An empty body ends with RTN1007 before Jackson parsing.
			if (resContent == null || "".equals(resContent)) {
				LOG.error("resContent is empty!");
				throw new WeChatPayException(WeChatPayResCode.RTN1007);
			}
			ObjectMapper mapper = new ObjectMapper();
			WeChatAppOrderQueryRes weChatAppOrderQueryRes = mapper.readValue(resContent, WeChatAppOrderQueryRes.class);

			// errcode is compared as the text "0". Any other value throws RTN1004 with the code
			// and errmsg combined.
			if (!"0".equals(weChatAppOrderQueryRes.getErrcode())) {
				LOG.error("TenpayHttpClient invoke fail!rtn:{}", weChatAppOrderQueryRes.getErrcode());
				throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), "errorcode="
						+ weChatAppOrderQueryRes.getErrcode() + ",errmsg=" + weChatAppOrderQueryRes.getErrmsg());
			} else {
				return weChatAppOrderQueryRes;
			}
		} else {
			String errMsg = client.getErrInfo();
			LOG.error("TenpayHttpClient invoke fail!errMsg:{}", errMsg);
			throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(), errMsg);
		}
	}

	/**
	 * 订单查询
	 */
	public Map<String, Object> executeOrderQuery2(String orderId) {
		// Never throws. Every outcome is a "result" boolean plus a "message", and success adds
		// transaction_id and time_end.
		Map<String, Object> resMap = new HashMap<String, Object>();
		try {
			WeChatAppOrderQueryRes weChatAppOrderQueryRes = this.executeOrderQuery(orderId);
			String errcode = weChatAppOrderQueryRes.getErrcode();
			if (!"0".equals(errcode)) {
				resMap.put("result", false);
				resMap.put("message", "订单:" + orderId + "查询订单状态异常,错误信息:"
						+ weChatAppOrderQueryRes.getErrmsg());
				return resMap;
			}
			//查询订单状态是否支付成功
			OrderInfo orderInfo = weChatAppOrderQueryRes.getOrder_info();
			int ret_code = orderInfo.getRet_code();
			String ret_msg = orderInfo.getRet_msg();
			String trade_state = orderInfo.getTrade_state();
			String transaction_id = orderInfo.getTransaction_id();
			// The current time is the fallback, kept if time_end cannot be parsed below.
			String time_end = DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");
			// A non-zero ret_code counts as unpaid and returns before trade_state is checked.
			if (ret_code != 0) { //ret_code非0：未支付
				resMap.put("result", false);
				resMap.put("message", "订单:" + orderId + "订单未支付,返回码:" + ret_code);
				return resMap;
			}

			//对时间格式化
			try {
				// Converts the service's yyyyMMddHHmmss time to yyyy-MM-dd HH:mm:ss. A parse
				// failure is only logged.
				time_end = DateUtil
						.parseTime(orderInfo.getTime_end(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
			} catch (Exception e) {
				LOG.error("", e);
			}

			// Only trade_state "0" counts as paid. Any other value is reported with ret_msg.
			if ("0".equals(trade_state)) { //支付成功
				resMap.put("result", true);
				resMap.put("message", "订单:" + orderId + "支付成功!");
				resMap.put("transaction_id", transaction_id);
				resMap.put("time_end", time_end);
				return resMap;
			} else {
				resMap.put("result", false);
				resMap.put("message", "订单:" + orderId + "支付失败!支付错误码:" + trade_state
						+ ",错误信息:" + ret_msg);
				return resMap;
			}

		} catch (Exception e) {
			// Exceptions from executeOrderQuery, such as transport, empty-body or errcode
			// failures, end up here and become result false with the exception message.
			LOG.error("orderId:{" + orderId + "},queryOrderStatus thows WechatwebPayException:", e);
			resMap.put("result", false);
			resMap.put("message", "订单:" + orderId + "查询订单状态异常,错误信息:" + e.getMessage());
			return resMap;
		}
	}

}
