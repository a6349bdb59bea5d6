/*
 * Drives the web payment flow. executeOrderPay and getRedirectMap return the signed parameters a
 * page needs for redirecting to payment, plus an action URL. executeNotifyQuery and
 * executeOrderQuery send a request through WeChatWebPayUtil.callHttpClient and return the parsed
 * reply. The String overload of executeOrderQuery builds the query itself, using the partner from
 * WeChatWebPayConfig, and turns the reply into a result/message map. checkSign defers to SignUtil
 * with UTF-8, and checkStatus treats only "0" as success.
 */
package com.cyvolio.wechatpay.client;

import com.cyvolio.wechatpay.bean.WeChatWebPayReq;
import com.cyvolio.wechatpay.bean.WeChatWebPayRes;
import com.cyvolio.wechatpay.constant.WeChatPayResCode;
import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;
import com.cyvolio.wechatpay.exception.WeChatPayException;
import com.cyvolio.wechatpay.util.DateUtil;
import com.cyvolio.wechatpay.util.SignUtil;
import com.cyvolio.wechatpay.util.WeChatWebPayUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeChatWebPayClient 
{
	private static final Logger LOG = LoggerFactory.getLogger(WeChatWebPayClient.class);
	
	public static WeChatWebPayRes executeOrderPay(WeChatWebPayReq weChatWebPayReq)throws WeChatPayException
	{
		WeChatWebPayRes res = new WeChatWebPayRes();
		
		// Any WeChatPayException from getRedirectMap propagates; the response carries only the
		// redirect map.
		Map<String,String> redirectMap = getRedirectMap(weChatWebPayReq);
		res.setRedirectMap(redirectMap);
		return res;
	}
	
	/**
	 * 通知接口，查询支付通知
	 * @param weChatWebPayReq
	 * @return
	 * @throws WeChatPayException
	 */
	public static WeChatWebPayRes executeNotifyQuery(WeChatWebPayReq weChatWebPayReq)throws WeChatPayException
	{
		String orderId = weChatWebPayReq.getOut_trade_no();
		
		LOG.info("orderId:{},WeChatWebPayClient executeNotifyQuery params:{}",orderId,weChatWebPayReq.toString());
		
		try
		{
			// Same transport call as executeOrderQuery; the two differ only in their log lines.
			WeChatWebPayRes weChatWebPayRes = WeChatWebPayUtil.callHttpClient(weChatWebPayReq);
			LOG.info("orderId:{},checkNotify response:{}",orderId,weChatWebPayRes);
			return weChatWebPayRes;
		}
		catch(WeChatPayException e)
		{
			// WeChatPayException is rethrown as is; anything else is logged and wrapped with code
			// RTN1004.
			throw e;
		}
		catch(Exception e)
		{
			LOG.error("orderId:{"+orderId+"},WeChatWebPayClient executeNotifyQuery throws exception:",e);
			throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(),e.getMessage());
		}
	}
	
	/**
	 * 订单查询
	 * @param weChatWebPayReq
	 * @return
	 * @throws WeChatPayException
	 */
	public static WeChatWebPayRes executeOrderQuery(WeChatWebPayReq weChatWebPayReq)throws WeChatPayException
	{
		String orderId = weChatWebPayReq.getOut_trade_no();
		
		LOG.info("orderId:{},WeChatWebPayClient executeOrderQuery params:{}",orderId,weChatWebPayReq.toString());
		
		try
		{
			WeChatWebPayRes weChatWebPayRes = WeChatWebPayUtil.callHttpClient(weChatWebPayReq);
			// A null reply would make toString throw here, which the generic catch turns into
			// RTN1004.
			LOG.info("orderId:{},WeChatWebPayClient executeOrderQuery response:{}",orderId,weChatWebPayRes.toString());
			return weChatWebPayRes;
		}
		catch(WeChatPayException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			LOG.error("orderId:{"+orderId+"},WeChatWebPayClient executeOrderQuery throws exception:",e);
			throw new WeChatPayException(WeChatPayResCode.RTN1004.getCode(),e.getMessage());
		}
	}
	
	public static Map<String,Object> executeOrderQuery(String orderId)
	{
		Map<String,Object> resMap = new HashMap<String,Object>();
		try
		{
			WeChatWebPayReq weChatWebPayReq = new WeChatWebPayReq();
			// Only the face file name, partner and order number are set on this request.
			weChatWebPayReq.setFaceFileName("WeChatWebPayOrderQuery.xml");
			weChatWebPayReq.setPartner(WeChatWebPayConfig.PARTNER);
			weChatWebPayReq.setOut_trade_no(orderId);
			WeChatWebPayRes weChatWebPayRes = executeOrderQuery(weChatWebPayReq);
			String retcode = weChatWebPayRes.getRetcode();
			String retmsg = weChatWebPayRes.getRetmsg();
			String trade_state = weChatWebPayRes.getTrade_state();
			String transaction_id= weChatWebPayRes.getTransaction_id();
			// Defaults to now; replaced by the reply's time_end reformatted from yyyyMMddHHmmss
			// when it parses, otherwise the error is only logged.
			String time_end = DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");
			
			try
			{
				time_end = DateUtil.parseTime(weChatWebPayRes.getTime_end(), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss");
			}
			catch(Exception e)
			{
				LOG.error("",e);
			}
			
			// Two checks: retcode "0" means the query itself worked, then trade_state "0" means
			// paid; e.g. retcode "0" with trade_state "1" gives result false with that state and
			// retmsg in the message.
			LOG.info("orderId:{},executeOrderQuery response[retcode:{},retmsg:{},trade_state:{}]",orderId,retcode,retmsg,trade_state);
			
			//查询成功，根据返回数据判断支付是否成功
			if(checkStatus(retcode))
			{
				//支付成功
				if(checkStatus(trade_state))
				{
					LOG.info("orderId:{},pay success!",orderId);
					resMap.put("result", true);
					resMap.put("message", "订单:"+orderId+"支付成功!");
					resMap.put("transaction_id", transaction_id);
					resMap.put("time_end", time_end);
				}
				//支付失败
				else
				{
					LOG.info("orderId:{},pay fail!",orderId);
					resMap.put("result", false);
					resMap.put("message", "订单:"+orderId+"支付失败!支付错误码:"+trade_state+",错误信息:"+retmsg);
				}
			}
			else
			{
				LOG.error("orderId:{},queryOrderStatus fail!",orderId);
				resMap.put("result", false);
				// A failed query still reports whatever trade_state and retmsg the reply held.
				resMap.put("message", "订单:"+orderId+"支付错误码:"+trade_state+",错误信息:"+retmsg);
			}
		}
		catch(WeChatPayException e)
		{
			LOG.error("orderId:{"+orderId+"},queryOrderStatus thows WechatwebPayException:",e);
			resMap.put("result", false);
			resMap.put("message", "订单:"+orderId+"查询订单状态异常,错误信息:"+e.getMessage());
		}
		// Every path reaches this return with result and message set; exceptions other than
		// WeChatPayException propagate instead.
		return resMap;
	}
	
	/**
	 * 获取支付用的URL
	 * @param weChatWebPayReq
	 * @return
	 * @throws WeChatPayException
	 */
	public static Map<String,String> getRedirectMap(WeChatWebPayReq weChatWebPayReq)throws WeChatPayException
	{
		String orderId = weChatWebPayReq.getOut_trade_no();
		
		LOG.info("orderId:{},WeChatWebPayClient getRedirectMap params:{}",orderId,weChatWebPayReq.toString());
		
		try
		{
			String faceFileName = weChatWebPayReq.getFaceFileName();
			//计算签名值sign
			Map<String,String> map = WeChatWebPayUtil.getMapFromParams(weChatWebPayReq,faceFileName);
			//将请求的URL拼接出来
			map.put("action", WeChatWebPayUtil.getFaceURL(weChatWebPayReq.getFaceFileName()));
			
			LOG.info("orderId:{},WeChatWebPayClient getRedirectMap return:[{}]",orderId,map);
			
			return map;
		}
		catch(WeChatPayException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			LOG.error("orderId:{"+orderId+"},WeChatWebPayClient getRedirectMap throws exception:",e);
			// Failures here use RTN1002, unlike the RTN1004 of the query methods.
			throw new WeChatPayException(WeChatPayResCode.RTN1002.getCode(),e.getMessage());
		}
	}
	
	/**
	 * 签名验证
	 * @param map
	 * @return
	 */
	public static boolean checkSign(Map<String,String> map)
	{
		String orderId = map.get("out_trade_no");
		
		LOG.info("orderId:{},WeChatWebPayClient checkSign params:{}",orderId,map);
		
		// Verification is delegated entirely; this method only logs around it.
		boolean res = SignUtil.checkSign(map, "UTF-8");
		
		LOG.info("orderId:{},WeChatWebPayClient checkSign return:{}",orderId,res);
		
		return res;
	}
	
	/**
	 * 校验订单状态是否为成功
	 * @param status
	 * @return
	 */
	public static boolean checkStatus(String status)
	{
		// Null, empty and anything but "0" count as failure.
		if(status==null||"".equals(status))
		{
			return false;
		}
		return status.equals("0");
	}
	
	public static void main(String[] args) 
	{
		// Queries one order number and prints the result map.
		System.out.println(executeOrderQuery("14032658099205160247"));
	}
}
