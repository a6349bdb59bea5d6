/*
 * Covers WeChatPubPayClient's static helpers: building a signed pub-pay request from a package,
 * verifying a notify map rebuilt from that package, and querying an order through GatewayStub.
 */
package com.cyvolio.wechatpay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.wechatpay.bean.WeChatPayPackage;
import com.cyvolio.wechatpay.bean.WeChatPubPayReq;
import com.cyvolio.wechatpay.stub.GatewayStub;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WeChatPubPayClientTest {

	private static final String APPID = "wxd930ea5d5a258f4f";

	/**
	 * Builds a package with total_fee 1 for APPID; the tests vary only the order id.
	 */
	private static WeChatPubPayReq payReq(String orderId) throws Exception {
		WeChatPayPackage pkg = new WeChatPayPackage();
		pkg.setOut_trade_no(orderId);
		pkg.setBody("会员 test");
		pkg.setSpbill_create_ip("127.0.0.1");
		pkg.setTotal_fee("1");
		return WeChatPubPayClient.getPubPayReq(pkg, APPID);
	}

	@Test
	public void pubPayReqHasSignedPackageAndPaySign() throws Exception {
		WeChatPubPayReq req = payReq("20261211004");
		assertEquals(APPID, req.getAppId());
		// The nonce string is the order id itself.
		assertEquals("20261211004", req.getNonceStr());
		assertNotNull(req.getTimeStamp());
		// The package must end with a 32-character uppercase hex sign, while paySign is
		// 40-character lowercase hex.
		assertTrue(req.getWeChatPayPackage(), req.getWeChatPayPackage().matches(".*&sign=[0-9A-F]{32}"));
		assertTrue(req.getPaySign(), req.getPaySign().matches("[0-9a-f]{40}"));
	}

	@Test
	public void checkSignAcceptsOnlyTheSignedPackage() throws Exception {
		Map<String, String> notify = new HashMap<String, String>();
		// Splits the package back into a map at the first '=' of each pair and URL-decodes each
		// value, since the body holds a space and non-ASCII text.
		for (String param : payReq("20261211005").getWeChatPayPackage().split("&")) {
			String[] keyValue = param.split("=", 2);
			notify.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
		}
		assertTrue(WeChatPubPayClient.checkSign(notify, APPID));
		// An unknown appId fails the check instead of throwing.
		assertFalse(WeChatPubPayClient.checkSign(notify, "wxunknown"));

		// Changing the amount after signing must fail the check.
		notify.put("total_fee", "100");
		assertFalse(WeChatPubPayClient.checkSign(notify, APPID));
	}

	@Test
	public void orderQueryIsPaidAfterPayAndFailsForUnknownAppId() throws Exception {
		GatewayStub.start();
		GatewayStub.pay("20261211014", "1");
		Map<String, Object> paid = WeChatPubPayClient.executeOrderQuery2("20261211014", APPID);
		assertEquals(paid.toString(), true, paid.get("result"));

		// An unknown appId gives result false with a message naming that appId, not an exception.
		Map<String, Object> unknown = WeChatPubPayClient.executeOrderQuery2("20261211014", "wxunknown");
		assertEquals(false, unknown.get("result"));
		assertTrue(unknown.get("message").toString().contains("wxunknown"));
	}
}
