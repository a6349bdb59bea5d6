/*
 * Exercises WeChatWebPayClient against GatewayStub. It covers the redirect map for a new order,
 * the required body field and notify sign checks. It also covers order queries before and after
 * payment, and the notify-id lookup of a paid order.
 */
package com.cyvolio.wechatpay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyvolio.wechatpay.bean.WeChatWebPayReq;
import com.cyvolio.wechatpay.bean.WeChatWebPayRes;
import com.cyvolio.wechatpay.constant.WeChatPayResCode;
import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;
import com.cyvolio.wechatpay.exception.WeChatPayException;
import com.cyvolio.wechatpay.stub.GatewayStub;
import com.cyvolio.wechatpay.util.DateUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class WeChatWebPayClientTest {

	/**
	 * Starting the stub once for the class serves every test here.
	 */
	@BeforeClass
	public static void startGateway() throws Exception {
		GatewayStub.start();
	}

	private static WeChatWebPayReq orderReq(String orderId) {
		WeChatWebPayReq req = new WeChatWebPayReq();
		// The face file name picks which request the client builds; notifyQueryGivesThePaidOrder
		// sets a different one.
		req.setFaceFileName(WeChatWebPayConfig.WECHATWEBPAY_ORDERREQ);
		req.setOut_trade_no(orderId);
		req.setTotal_fee("1");
		req.setBody("test");
		return req;
	}

	@Test
	public void orderPayGivesSignedRedirectMap() throws Exception {
		Map<String, String> map = WeChatWebPayClient.executeOrderPay(orderReq("20261211001")).getRedirectMap();
		// remove both checks the gateway URL and drops it from the map, so checkSign sees the map
		// without it.
		assertEquals(WeChatWebPayConfig.getProperties("pay_url"), map.remove(WeChatWebPayConfig.FACEURL));
		assertEquals(WeChatWebPayConfig.NOTIFYURL, map.get("notify_url"));
		assertEquals(WeChatWebPayConfig.PARTNER, map.get("partner"));
		assertTrue(WeChatWebPayClient.checkSign(map));

		WeChatWebPayReq noBody = orderReq("20261211002");
		noBody.setBody(null);
		// A null body must raise WeChatPayException with code RTN1001 instead of building a map.
		try {
			WeChatWebPayClient.executeOrderPay(noBody);
			fail("body is required");
		} catch (WeChatPayException e) {
			assertEquals(WeChatPayResCode.RTN1001.getCode(), e.getErrcode());
		}
	}

	@Test
	public void checkSignAcceptsOnlyTheSignedNotify() {
		Map<String, String> notify = new HashMap<String, String>();
		notify.put("notify_id", "N20261211001");
		notify.put("out_trade_no", "20261211001");
		notify.put("total_fee", "1");
		notify.put("trade_state", "0");
		notify.put("transaction_id", "1900000109201612110001");
		// attach is kept as an empty string, and checkSign still accepts this fixed sign with it
		// present.
		notify.put("attach", "");
		notify.put("sign", "1A2A549FF122F1F614F94A8BCE9FD385");
		assertTrue(WeChatWebPayClient.checkSign(notify));

		// Raising total_fee from 1 to 100 after signing must fail the check.
		notify.put("total_fee", "100");
		assertFalse(WeChatWebPayClient.checkSign(notify));
	}

	@Test
	public void orderQueryIsPaidOnlyAfterPay() throws Exception {
		// This order id is never paid, so the query reports result false.
		assertEquals(false, WeChatWebPayClient.executeOrderQuery("20261211012").get("result"));

		Map<String, String> notify = GatewayStub.pay("20261211011", "1");
		Map<String, Object> paid = WeChatWebPayClient.executeOrderQuery("20261211011");
		assertEquals(paid.toString(), true, paid.get("result"));
		assertEquals(notify.get("transaction_id"), paid.get("transaction_id"));
		// The query returns time_end converted from DateUtil.SP2 to SP1, not the raw notify value.
		assertEquals(DateUtil.parseTime(notify.get("time_end"), DateUtil.SP2, DateUtil.SP1), paid.get("time_end"));
	}

	@Test
	public void notifyQueryGivesThePaidOrder() throws Exception {
		Map<String, String> notify = GatewayStub.pay("20261211013", "1");
		WeChatWebPayReq req = new WeChatWebPayReq();
		req.setFaceFileName(WeChatWebPayConfig.WECHATWEBPAY_NOTIFYQUERY);
		req.setNotify_id(notify.get("notify_id"));
		WeChatWebPayRes res = WeChatWebPayClient.executeNotifyQuery(req);
		// Both retcode and trade_state come back as "0" for a paid order.
		assertEquals("0", res.getRetcode());
		assertEquals("0", res.getTrade_state());
		assertEquals(notify.get("transaction_id"), res.getTransaction_id());
	}
}
