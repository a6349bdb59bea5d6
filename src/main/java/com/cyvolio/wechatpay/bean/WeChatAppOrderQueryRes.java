package com.cyvolio.wechatpay.bean;

/**
 * <p>ClassName:WeChatAppOrderQueryRes</p>
 * <p>Description: app支付订单查询返回结果，与公众号支付的格式相同</p>
 */
public class WeChatAppOrderQueryRes extends WeChatPubOrderQueryRes {
}
