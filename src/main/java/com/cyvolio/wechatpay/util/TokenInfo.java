/*
 * Mutable holder of one V3 merchant setting: app id, merchant id and key, order and notice URLs,
 * fee type, total fee and trade type. Only partnerId and partnerKey have getters; the rest are
 * write-only here. It is a different class from constant.TokenInfo despite the same simple name,
 * so the import decides which one a file uses.
 */
package com.cyvolio.wechatpay.util;

/**
 * <p>ClassName:TokenInfo</p>
 * <p>Description:微信支付V3的商户参数(wechatpubpay.properties的token_V3_*)</p>
 */
public class TokenInfo {
    private String appId;
    private String partnerId;
    private String partnerKey;
    private String orderUrl;
    private String noticeUrl;
    private String feeType;
    private String total_fee;
    private String trade_type;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerKey() {
        return partnerKey;
    }

    public void setPartnerKey(String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public void setNoticeUrl(String noticeUrl) {
        this.noticeUrl = noticeUrl;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }

    public void setTrade_type(String trade_type) {
        this.trade_type = trade_type;
    }

    /**
     * 不输出partnerKey，避免密钥写入日志
     */
    @Override
    public String toString() {
        // Every other field is printed as stored.
        return "TokenInfo [appId=" + appId + ", partnerId=" + partnerId + ", partnerKey=***, orderUrl=" + orderUrl
            + ", noticeUrl=" + noticeUrl + ", feeType=" + feeType + ", total_fee=" + total_fee + ", trade_type="
            + trade_type + "]";
    }
}
