/*
 * GatewayStub: a plain stand-in for the WeChat Pay / Tenpay gateways and the access-token
 * service, which cannot be reached here. It is not the real gateway: it keeps orders in memory,
 * listens on 127.0.0.1:18088 (where the sample properties point) and answers what the library
 * sends. Every order is unpaid until a test calls pay(); only the tests and the README example
 * start it.
 */
package com.cyvolio.wechatpay.stub;

import com.cyvolio.wechatpay.constant.WeChatWebPayConfig;
import com.cyvolio.wechatpay.util.AnalysisUtil;
import com.cyvolio.wechatpay.util.DateUtil;
import com.cyvolio.wechatpay.util.SignUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;

public class GatewayStub {
    public static final int PORT = 18088;
    private static final ObjectMapper JSON = new ObjectMapper();
    /** access_token issued by /token **/
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** out_trade_no -> order **/
    private static final Map<String, Order> ORDERS = new ConcurrentHashMap<String, Order>();
    /** notify_id -> out_trade_no **/
    private static final Map<String, String> NOTIFY_IDS = new ConcurrentHashMap<String, String>();
    private static HttpServer server;

    private static class Order {
        String totalFee;
        /** null while unpaid **/
        String transactionId;
        String timeEnd;
    }

    private interface Answer {
        String answer(Map<String, String> params, String body) throws Exception;
    }

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        route("/token", GatewayStub::token);
        route("/pay/genprepay", GatewayStub::prepay);
        route("/pay/orderquery", GatewayStub::orderQueryV2);
        // Answers whatever sign the request carries, unlike the Tenpay gateway, which checks the
        // request signature before answering.
        route("/gateway/normalorderquery.xml", (params, body) -> tenpayAnswer(form(params, body).get("out_trade_no")));
        route("/gateway/verifynotifyid.xml", (params, body) -> tenpayAnswer(NOTIFY_IDS.get(form(params, body).get("notify_id"))));
        route("/mch/pay/orderquery", GatewayStub::orderQueryV3);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Pays an order (creating it if no prepay did) and gives back what the gateway sends to
     * notify_url: the web pay notify params with notify_id, signed with the web key.
     */
    public static Map<String, String> pay(String outTradeNo, String totalFee) {
        Order order = ORDERS.computeIfAbsent(outTradeNo, key -> new Order());
        if (order.totalFee == null) {
            order.totalFee = totalFee;
        }
        order.timeEnd = DateUtil.getCurrentTime(DateUtil.SP2);
        order.transactionId = WeChatWebPayConfig.PARTNER + order.timeEnd + Math.abs(outTradeNo.hashCode());
        String notifyId = UUID.randomUUID().toString().replace("-", "");
        NOTIFY_IDS.put(notifyId, outTradeNo);
        Map<String, String> notify = tenpayFields(outTradeNo);
        notify.put("notify_id", notifyId);
        SignUtil.createSign(notify, WeChatWebPayConfig.ENCODING);
        return notify;
    }

    private static void route(String path, Answer answer) {
        server.createContext(path, exchange -> {
            int status = 200;
            String reply;
            try {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                reply = answer.answer(params, read(exchange.getRequestBody()));
            } catch (Exception e) {
                status = 500;
                reply = e.toString();
            }
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    /** id, time and sign given: a new access_token **/
    private static String token(Map<String, String> params, String body) throws Exception {
        Map<String, String> reply = new HashMap<String, String>();
        if (params.get("id") == null || params.get("time") == null || params.get("sign") == null) {
            reply.put("rtn", "1");
            return JSON.writeValueAsString(reply);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.add(token);
        reply.put("rtn", "0");
        reply.put("access_token", token);
        return JSON.writeValueAsString(reply);
    }

    /** app prepay: records the package's order, unpaid **/
    private static String prepay(Map<String, String> params, String body) throws Exception {
        Map<String, Object> reply = tokenCheck(params);
        if (reply != null) {
            return JSON.writeValueAsString(reply);
        }
        Map<String, String> pkg = parse((String) JSON.readValue(body, Map.class).get("package"));
        ORDERS.computeIfAbsent(pkg.get("out_trade_no"), key -> new Order()).totalFee = pkg.get("total_fee");
        reply = new LinkedHashMap<String, Object>();
        reply.put("errcode", 0);
        reply.put("errmsg", "Success");
        reply.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
        return JSON.writeValueAsString(reply);
    }

    /** V2 (JSAPI and app) order query of the order named in the package **/
    private static String orderQueryV2(Map<String, String> params, String body) throws Exception {
        Map<String, Object> reply = tokenCheck(params);
        if (reply != null) {
            return JSON.writeValueAsString(reply);
        }
        String outTradeNo = parse((String) JSON.readValue(body, Map.class).get("package")).get("out_trade_no");
        Map<String, Object> orderInfo = new LinkedHashMap<String, Object>();
        boolean paid = putPaid(orderInfo, outTradeNo);
        orderInfo.put("ret_code", paid ? 0 : 1);
        orderInfo.put("ret_msg", paid ? "" : "order not paid");
        orderInfo.put("out_trade_no", outTradeNo);
        if (paid) {
            orderInfo.put("trade_state", "0");
        }
        reply = new LinkedHashMap<String, Object>();
        reply.put("errcode", 0);
        reply.put("errmsg", "ok");
        reply.put("order_info", orderInfo);
        return JSON.writeValueAsString(reply);
    }

    /** null when the access_token was issued here, else the error answer **/
    private static Map<String, Object> tokenCheck(Map<String, String> params) {
        if (TOKENS.contains(String.valueOf(params.get("access_token")))) {
            return null;
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("errcode", 40001);
        reply.put("errmsg", "invalid access_token");
        return reply;
    }

    /** Tenpay order/notify query: signed XML of the order, or retcode 1 when there is none **/
    private static String tenpayAnswer(String outTradeNo) {
        Map<String, String> fields = outTradeNo == null ? new TreeMap<String, String>() : tenpayFields(outTradeNo);
        fields.put("retcode", outTradeNo == null ? "1" : "0");
        fields.put("retmsg", outTradeNo == null ? "invalid notify_id" : "");
        SignUtil.createSign(fields, WeChatWebPayConfig.ENCODING);
        return toXml("root", fields);
    }

    /** trade_state 0 when paid, 1 (created, unpaid) otherwise **/
    private static Map<String, String> tenpayFields(String outTradeNo) {
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("sign_type", "MD5");
        fields.put("input_charset", WeChatWebPayConfig.ENCODING);
        fields.put("partner", WeChatWebPayConfig.PARTNER);
        fields.put("out_trade_no", outTradeNo);
        fields.put("trade_state", putPaid(fields, outTradeNo) ? "0" : "1");
        return fields;
    }

    /** puts total_fee, transaction_id and time_end when the order is paid **/
    private static boolean putPaid(Map<String, ? super String> fields, String outTradeNo) {
        Order order = ORDERS.get(outTradeNo);
        if (order == null || order.transactionId == null) {
            return false;
        }
        fields.put("total_fee", order.totalFee);
        fields.put("transaction_id", order.transactionId);
        fields.put("time_end", order.timeEnd);
        return true;
    }

    /** V3 order query (XML) **/
    private static String orderQueryV3(Map<String, String> params, String body) throws Exception {
        // The request's sign is never checked and the reply carries no sign or nonce_str, unlike
        // WeChat Pay's order query, which rejects a bad request signature and signs its answer.
        Map<String, String> request = AnalysisUtil.doXMLParse(body);
        Map<String, String> fields = new TreeMap<String, String>();
        fields.put("return_code", "SUCCESS");
        fields.put("result_code", "SUCCESS");
        fields.put("appid", request.get("appid"));
        fields.put("mch_id", request.get("mch_id"));
        fields.put("out_trade_no", request.get("out_trade_no"));
        fields.put("trade_state", putPaid(fields, String.valueOf(request.get("out_trade_no"))) ? "SUCCESS" : "NOTPAY");
        return toXml("xml", fields);
    }

    private static String toXml(String root, Map<String, String> fields) {
        StringBuilder xml = new StringBuilder("<").append(root).append(">");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            xml.append("<").append(field.getKey()).append("><![CDATA[").append(field.getValue())
                .append("]]></").append(field.getKey()).append(">");
        }
        return xml.append("</").append(root).append(">").toString();
    }

    /** k1=v1&k2=v2 (URL-encoded) -> map **/
    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || "".equals(query)) {
            return params;
        }
        for (String param : query.split("&")) {
            String[] keyValue = param.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return params;
    }

    /** Tenpay params: the query string and a posted form **/
    private static Map<String, String> form(Map<String, String> params, String body) throws IOException {
        params.putAll(parse(body));
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("WeChat Pay gateway stand-in listening on 127.0.0.1:" + PORT);
    }
}
