/*
 * Runs WechatPayMonitor's v3 queries against GatewayStub through four cases in one test: paid,
 * unpaid, unknown appId and gateway down. The checkSuccess and timeOut flags tell these cases
 * apart.
 */
package com.cyvolio.wechatpay.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyvolio.wechatpay.stub.GatewayStub;

import java.util.Map;

import org.junit.Test;

public class WechatPayMonitorTest {

	@Test
	public void v3QueryMapsPaidUnpaidUnknownAppAndNoGateway() throws Exception {
		GatewayStub.start();
		WechatPayMonitor monitor = new WechatPayMonitor();
		String transactionId = GatewayStub.pay("20261211016", "1").get("transaction_id");
		Map<String, String> paid = monitor.queryMonthlyOrder("20261211016", transactionId);
		assertEquals(paid.toString(), "Y", paid.get("checkSuccess"));
		// The paid fee of 1 comes back as amount "0.01", with two decimals.
		assertEquals("0.01", paid.get("amount"));

		Map<String, String> unpaid = monitor.queryAppOrderV3("20261211017", null, "wx2f4e6a8c0b1d3e5f");
		assertEquals("N", unpaid.get("checkSuccess"));
		// An unpaid order is not a timeout, and msg carries the NOTPAY state.
		assertEquals("N", unpaid.get("timeOut"));
		assertTrue(unpaid.get("msg"), unpaid.get("msg").contains("NOTPAY"));

		assertEquals(WechatPayMonitor.generateRtnMap("N", "N", "", "No TokenInfo found for appId:wxunknown"),
				monitor.queryWechatWebOrderV3("20261211016", transactionId, "wxunknown"));
		assertEquals("N", monitor.queryAppOrderV3("20261211016", transactionId, "wxunknown").get("timeOut"));

		// With the stub stopped, the query reports timeOut "Y"; the finally block restarts the
		// stub for later tests.
		GatewayStub.stop();
		try {
			assertEquals("Y", monitor.queryMonthlyOrder("20261211016", transactionId).get("timeOut"));
		} finally {
			GatewayStub.start();
		}
	}
}
