/*
 * Checks WeChatAppPayClient in two ways. One test checks notify signatures against a fixed signed
 * map. The other runs prepay and then an order query against GatewayStub, where the order reads
 * unpaid until GatewayStub.pay marks it paid.
 */
package com.cyvolio.wechatpay.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.cyvolio.wechatpay.bean.WeChatAppPayReq;
import com.cyvolio.wechatpay.stub.GatewayStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class WeChatAppPayClientTest {

	private static final String APPID = "wx2f4e6a8c0b1d3e5f";

	@Test
	public void checkSignAcceptsOnlyTheSignedNotify() {
		Map<String, String> notify = new HashMap<String, String>();
		notify.put("out_trade_no", "20261211003");
		notify.put("total_fee", "1");
		notify.put("trade_state", "0");
		notify.put("transaction_id", "1900000401201612110003");
		// checkSign accepts this fixed sign for APPID with exactly the four fields above.
		notify.put("sign", "46DC6E932B40F0801405834099B31078");
		assertTrue(new WeChatAppPayClient(APPID).checkSign(notify));
		// An unconfigured appId yields false rather than an exception.
		assertFalse(new WeChatAppPayClient("wxunknown").checkSign(notify));

		// Changing any signed field, here trade_state, must make the same sign fail.
		notify.put("trade_state", "1");
		assertFalse(new WeChatAppPayClient(APPID).checkSign(notify));
	}

	@Test
	public void payInfoThenOrderQueryPaidAfterPay() throws Exception {
		GatewayStub.start();
		WeChatAppPayReq req = new WeChatAppPayReq();
		req.setOrderId("20261211015");
		req.setUserid("user01");
		req.setProductName("会员");
		req.setClientIp("127.0.0.1");
		req.setOrderAmt("1");
		WeChatAppPayClient client = new WeChatAppPayClient(APPID);
		// Stderr goes to a UTF-8 buffer so the client's logging during pay and query can be
		// searched afterwards; the finally block restores it even when an assertion fails.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			Map<String, String> payInfo = client.getPayInfo(req);
			assertNotNull(payInfo.get("prepayId"));
			// The sign must be 40 lowercase hex characters, the form ShaUtil's SHA-1 output takes.
			assertTrue(payInfo.get("sign"), payInfo.get("sign").matches("[0-9a-f]{40}"));
			assertEquals(false, client.executeOrderQuery2("20261211015").get("result"));
		} finally {
			System.setErr(err);
		}
		// the access_token in the gateway URLs stays out of the log
		assertFalse(log.toString("UTF-8"), log.toString("UTF-8").contains("access_token="));

		// The paid amount "1" matches the order amount set above.
		GatewayStub.pay("20261211015", "1");
		Map<String, Object> paid = client.executeOrderQuery2("20261211015");
		assertEquals(paid.toString(), true, paid.get("result"));
	}
}
