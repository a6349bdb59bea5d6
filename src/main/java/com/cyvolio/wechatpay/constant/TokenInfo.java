/*
 * Immutable holder of one token_N entry from wechatpubpay.properties: the id and key used to
 * request an access_token, and the token URL, which already contains its ? query part.
 */
package com.cyvolio.wechatpay.constant;

/**
 * <p>ClassName:TokenInfo</p>
 * <p>Description: 获取access_token的参数</p>
 */
public class TokenInfo {
	private final String tokenId;
	private final String tokenKey;
	/** 获取token的地址，已带有?参数 **/
	private final String tokenUrl;

	public TokenInfo(String tokenId, String tokenKey, String tokenUrl) {
		this.tokenId = tokenId;
		this.tokenKey = tokenKey;
		this.tokenUrl = tokenUrl;
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getTokenKey() {
		return tokenKey;
	}

	public String getTokenUrl() {
		return tokenUrl;
	}
}
