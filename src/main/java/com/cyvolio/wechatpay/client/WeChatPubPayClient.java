/*
 * Prepares and verifies WeChat payments for the public-account flow, looking up partner settings
 * by app id through WeChatPubPayConfig. getPubPayReq fills a WeChatPayPackage and turns it into an
 * MD5-signed package string via createPackage. It then signs the invoke parameters with SHA-1
 * after keyToLowerCase. executeOrderQuery builds a similarly signed two-level request and hands it
 * to WeChatPubPayUtil.doQuery, and executeOrderQuery2 reduces that reply to a map with result and
 * message, plus transaction_id and time_end on success. checkSign recomputes the MD5 signature of
 * incoming parameters, and checkStatus treats only "0" as success; the class keeps no state
 * besides its logger.
 */
package com.cyvolio.wechatpay.client;

import com.cyvolio.wechatpay.bean.OrderInfo;
import com.cyvolio.wechatpay.bean.WeChatPayPackage;
import com.cyvolio.wechatpay.bean.WeChatPubOrderQueryRes;
import com.cyvolio.wechatpay.bean.WeChatPubPayReq;
import com.cyvolio.wechatpay.constant.WeChatPayResCode;
import com.cyvolio.wechatpay.constant.WeChatPubPayConfig;
import com.cyvolio.wechatpay.constant.WeChatPubPayPartanerInfo;
import com.cyvolio.wechatpay.exception.WeChatPayException;
import com.cyvolio.wechatpay.util.AnalysisUtil;
import com.cyvolio.wechatpay.util.DateUtil;
import com.cyvolio.wechatpay.util.MD5Util;
import com.cyvolio.wechatpay.util.ShaUtil;
import com.cyvolio.wechatpay.util.WeChatPubPayUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeChatPubPayClient
{
	private static final Logger LOG = LoggerFactory.getLogger(WeChatPubPayClient.class);
	
	/**
	 * 获取调起微信支付的参数集合
	 * @return
	 */
	public static WeChatPubPayReq getPubPayReq(WeChatPayPackage weChatPayPackage,String appId) throws WeChatPayException
	{
		// The merchant order number serves as the log key and, further down, as the nonce string
		// of the returned request.
		String orderId = weChatPayPackage.getOut_trade_no();
		
		//根据渠道获取对应的商户参数
		WeChatPubPayPartanerInfo info = WeChatPubPayConfig.getPartnerInfo(appId);
		
		//补全package参数
		weChatPayPackage.setBank_type("WX");
		weChatPayPackage.setFee_type("1");
		// Every package field is filled before createPackage runs, since the package signature is
		// computed over the map built from this bean.
		weChatPayPackage.setPartner(info.getPARTANERID());												//商户号
		weChatPayPackage.setNotify_url(WeChatPubPayConfig.NOTIFYURL);
		weChatPayPackage.setTime_start(DateUtil.getCurrentTime("yyyyMMddHHmmss"));						//系统当前时间
		// Start time is now and the expiry comes from DateUtil.getTimeAfter(1, ...), both in
		// yyyyMMddHHmmss form.
		weChatPayPackage.setTime_expire(DateUtil.getTimeAfter(1, "yyyyMMddHHmmss"));
		weChatPayPackage.setInput_charset("UTF-8");
		
		LOG.info("orderId:{},WeChatPubPayClient getPubPayReq request:{}",orderId,weChatPayPackage);
		
		//计算得出package的值
		String weChatPayPackageStr = createPackage(weChatPayPackage,info);
		
		//补全微信支付参数
		WeChatPubPayReq weChatPubPayReq = new WeChatPubPayReq();
		weChatPubPayReq.setAppId(info.getAPPID());
		// Whole seconds since the epoch, e.g. 1400000000123 ms becomes the string "1400000000".
		long currentTime = System.currentTimeMillis()/1000;
		weChatPubPayReq.setTimeStamp(currentTime+"");													//时间戳
		weChatPubPayReq.setNonceStr(orderId);															//随机串
		weChatPubPayReq.setWeChatPayPackage(weChatPayPackageStr);										//package扩展
		weChatPubPayReq.setSignType(WeChatPubPayConfig.SIGNTYPE);
		
		//计算paySign
		SortedMap<String,String> paramsMap = AnalysisUtil.getMapFromObject(weChatPubPayReq);
		paramsMap.remove("signType");
		paramsMap.remove("weChatPayPackage");
		paramsMap.put("appKey", info.getPAYSIGNKEY());
		paramsMap.put("package", weChatPubPayReq.getWeChatPayPackage());
		// Lowercasing changes both the names and their sorted order, e.g. appId and appKey become
		// appid and appkey before SHA-1 sees them.
		paramsMap = keyToLowerCase(paramsMap);															//将key值转化为小写
		String paySign = ShaUtil.createSHA1Sign(paramsMap);
		LOG.info("orderId:{},WeChatPubPayClient getPubPayReq createSign return paySign:{}",orderId,paySign);
		
		// paySign is set only after the map was built from the bean.
		weChatPubPayReq.setPaySign(paySign);
		
		LOG.info("orderId:{},WeChatPubPayClient getPubPayReq return:{}",orderId,weChatPubPayReq);
		return weChatPubPayReq;
	}
	
	/**
	 * 执行订单查询
	 * @param orderId
	 * @return
	 * @throws WeChatPayException
	 */
	public static WeChatPubOrderQueryRes executeOrderQuery(String orderId,String appId)throws WeChatPayException
	{
		LOG.info("orderId:{} begin executeOrderQuery",orderId);
		try
		{
			// Query signing has two levels: an MD5 sign inside the package, then a SHA-1 paySign
			// over appid, appkey, package and timestamp in that fixed order.
			WeChatPubPayPartanerInfo info = WeChatPubPayConfig.getPartnerInfo(appId);
			WeChatPubPayReq weChatPubPayReq = new WeChatPubPayReq();
			weChatPubPayReq.setAppId(info.getAPPID());
			// While the millisecond clock has thirteen digits, its first ten digits are whole
			// seconds, matching the division used in getPubPayReq.
			String timeStamp = String.valueOf(System.currentTimeMillis()).substring(0, 10);
			weChatPubPayReq.setTimeStamp(timeStamp);
			weChatPubPayReq.setSignType(WeChatPubPayConfig.SIGNTYPE);
			
			//计算package
			String packageBeforeSign = new StringBuilder("out_trade_no=").append(orderId)
					.append("&partner=").append(info.getPARTANERID())
					.append("&key=").append(info.getPARTANERKEY())
					.toString();
			// The partner key is appended only for hashing; the package actually sent replaces it
			// with the uppercased MD5 result as sign.
			String packageSign = MD5Util.MD5Encode(packageBeforeSign, "").toUpperCase();
			String packageStr = new StringBuilder("out_trade_no=").append(orderId).append("&partner=").append(info.getPARTANERID()).append("&sign=").append(packageSign).toString();
			weChatPubPayReq.setWeChatPayPackage(packageStr);
			
			//计算PaySign
			String appBeforeSign = new StringBuilder("appid=").append(info.getAPPID())
					.append("&appkey=").append(info.getPAYSIGNKEY())
					.append("&package=").append(packageStr)
					.append("&timestamp=").append(timeStamp)
					.toString();
			//日志中隐藏appkey
			LOG.info("orderId:{},appBeforeSign:{}",orderId,appBeforeSign.replace("&appkey="+info.getPAYSIGNKEY(), "&appkey=***"));
			// Unlike getPubPayReq, this SHA-1 input is a hand-built string rather than a sorted
			// map, so its field order is fixed here.
			String appSign = ShaUtil.getSha1(appBeforeSign);
			weChatPubPayReq.setPaySign(appSign);
			
			return WeChatPubPayUtil.doQuery(weChatPubPayReq);
		}
		catch(WeChatPayException e)
		{
			// WeChatPayException passes through unchanged; any other exception is logged and
			// wrapped with code RTN1004.
			throw e;
		}
		catch(Exception e)
		{
			LOG.error("orderId:{"+orderId+"},WeChatWebPayClient executeOrderQuery throws exception:",e);
			throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(),e.getMessage());
		}
	}
	
	public static Map<String,Object> executeOrderQuery2(String orderId,String appId)
	{
		// Every path returns this map with result and message; only a paid order also gets
		// transaction_id and time_end. Exceptions other than WeChatPayException are not caught
		// here.
		Map<String,Object> resMap = new HashMap<String,Object>();
		try
		{
			WeChatPubOrderQueryRes weChatPubOrderQueryRes = executeOrderQuery(orderId,appId);
			
			String errcode = weChatPubOrderQueryRes.getErrcode();
			// Checks run in order: errcode must be "0", then ret_code must be 0, then trade_state
			// decides success through checkStatus.
			if(!"0".equals(errcode))
			{
				resMap.put("result", false);
				resMap.put("message", "订单:"+orderId+"查询订单状态异常,错误信息:"+weChatPubOrderQueryRes.getErrmsg());
				return resMap;
			}
			
			OrderInfo orderInfo = weChatPubOrderQueryRes.getOrder_info();
			int ret_code = orderInfo.getRet_code();
			String ret_msg = orderInfo.getRet_msg();
			String trade_state = orderInfo.getTrade_state();
			String transaction_id= orderInfo.getTransaction_id();
			// Defaults to the current time and is replaced by the reply's time_end, reformatted
			// from yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss, when that parses.
			String time_end = DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");
			if(ret_code!=0)
			{
				resMap.put("result", false);
				resMap.put("message", "订单:"+orderId+"订单未支付,返回码:"+ret_code);
				return resMap;
			}
			
			try
			{
				time_end = DateUtil.parseTime(orderInfo.getTime_end(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
			}
			catch(Exception e)
			{
				// A parse failure is only logged, so the current time set above stays.
				LOG.error("",e);
			}
			
			if(checkStatus(trade_state))
			{
				resMap.put("result", true);
				resMap.put("message", "订单:"+orderId+"支付成功!");
				resMap.put("transaction_id", transaction_id);
				resMap.put("time_end", time_end);
				return resMap;
			}
			else
			{
				resMap.put("result", false);
				resMap.put("message", "订单:"+orderId+"支付失败!支付错误码:"+trade_state+",错误信息:"+ret_msg);
				return resMap;
			}
		}
		catch(WeChatPayException e)
		{
			LOG.error("orderId:{"+orderId+"},queryOrderStatus thows WechatwebPayException:",e);
			resMap.put("result", false);
			resMap.put("message", "订单:"+orderId+"查询订单状态异常,错误信息:"+e.getMessage());
			return resMap;
		}
	}
	
	public static SortedMap<String,String> keyToLowerCase(SortedMap<String,String> map)
	{
		// A new TreeMap re-sorts by the lowercased keys; if two keys differ only in case, the one
		// reached later in the input's order keeps its value.
		SortedMap<String,String> resMap = new TreeMap<String,String>();
		Iterator<String> it = map.keySet().iterator();
		while(it.hasNext())
		{
			String key = it.next();
			String lowerKey = key.toLowerCase();
			String value = map.get(key);
			resMap.put(lowerKey, value);
		}
		//只记录key，避免密钥写入日志
		LOG.info("after keyToLowerCase resMap keys:{}",resMap.keySet());
		return resMap;
	}
	
	/**
	 * 根据微信支付包对象生成package
	 * @param weChatPayPackage
	 * @return
	 */
	private static String createPackage(WeChatPayPackage weChatPayPackage,WeChatPubPayPartanerInfo info)
	{
		String orderId = weChatPayPackage.getOut_trade_no();
		
		//计算package签名
		SortedMap<String,String> paramsMap = AnalysisUtil.getMapFromObject(weChatPayPackage);
		String paramsStr = AnalysisUtil.getKeyValueStr(paramsMap);
		paramsStr+="&key=" + info.getPARTANERKEY();
		LOG.info("orderId:{},WeChatPubPayClient createPackage paramsStr before md5:{}",orderId,paramsStr.replace("&key="+info.getPARTANERKEY(), "&key=***"));
		
		// The MD5 hex digest is uppercased before being appended as sign.
		String packageSign = MD5Util.MD5Encode(paramsStr, "UTF-8").toUpperCase();
		LOG.info("orderId:{},WeChatPubPayClient createPackage packageSign:{}",orderId,packageSign);
		
		String packageStr = AnalysisUtil.getKeyValueStrEnc(paramsMap,"UTF-8");
		packageStr+="&sign="+packageSign;
		LOG.info("orderId:{},WeChatPubPayClient createPackage return:{}",orderId,packageStr);
		
		return packageStr;
	}
	
	/**
	 * 签名验证
	 * @param map
	 * @return
	 */
	public static boolean checkSign(Map<String,String> map,String appId)
	{
		try
		{
			// Only WeChatPayException is caught, so any other runtime exception from these steps
			// reaches the caller.
			WeChatPubPayPartanerInfo info = WeChatPubPayConfig.getPartnerInfo(appId);
			String orderId = map.get("out_trade_no");
			LOG.info("orderId:{},WeChatPubPayClient checkSign params:{}",orderId,map);
			SortedMap<String,String> resMap = AnalysisUtil.parseMapToSortedMap(map);
			// sign is removed before hashing because it cannot be part of its own input; the
			// remote value is read later from the original map, which still holds it.
			resMap.remove("sign");
			String paramsStr = AnalysisUtil.getKeyValueStr(resMap);
			paramsStr+="&key=" + info.getPARTANERKEY();
			LOG.info("orderId:{},WeChatPubPayClient checkSign paramsStr before MD5:{}",orderId,paramsStr.replace("&key="+info.getPARTANERKEY(), "&key=***"));
			
			String signLocal = MD5Util.MD5Encode(paramsStr, "UTF-8").toUpperCase();
			String signRemote = map.get("sign");
			LOG.info("orderId:{},WeChatPubPayClient checkSign signLocal:{},signRemote:{}",orderId,signLocal,signRemote);
			
			// A missing remote sign makes equals return false.
			boolean res = signLocal.equals(signRemote);
			
			LOG.info("orderId:{},WeChatPubPayClient checkSign return:{}",orderId,res);
			return res;
		}
		catch(WeChatPayException e)
		{
			LOG.error("checkSign throws Exception:",e);
			return false;
		}
	}
	
	/**
	 * 校验订单状态是否为成功
	 * @param status
	 * @return
	 */
	public static boolean checkStatus(String status)
	{
		// Null, empty and any value other than "0" all count as not successful.
		if(status==null||"".equals(status))
		{
			return false;
		}
		return status.equals("0");
	}
	
	/**
	 * Runs one order query with an empty app id and prints the resulting map.
	 */
	public static void main(String[] args) 
	{
		System.out.println(executeOrderQuery2("14040365239894700753",""));
	}
}
