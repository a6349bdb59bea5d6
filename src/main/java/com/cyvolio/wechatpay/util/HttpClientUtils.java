/*
 * Thin wrappers over Apache Commons HttpClient for XML POST, form POST and GET calls. Each call
 * builds its own HttpClient with connect and read timeouts, applies the headers, executes the
 * request once and returns the response body as a string. Any status other than 200, or an empty
 * body, is thrown as an Exception. The connection is released in a finally block on every path,
 * including when a call throws.
 */
package com.cyvolio.wechatpay.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtils {

	private static Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);
	
	/** 连接超时默认20s*/
	private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
    /** 读取数据超时默认10s */
	private static final int DEFAULT_SO_TIMEOUT = 10000;

	/**
	 * doPostXML:(发送http post XML请求). <br/>   
	 * @param url
	 * @param postData
	 * @param headerParams
	 * @return String
	 * @throws Exception
	 */
	public static String doPostXML(String url, String postData, Map<String, String> headerParams) throws Exception {
		// The defaults are 20000 ms to connect, 10000 ms to read, and UTF-8 for both the request
		// and the response.
		return doPostXML(url, postData, headerParams, DEFAULT_CONNECT_TIMEOUT, DEFAULT_SO_TIMEOUT, "UTF-8", "UTF-8");
	}
	/**
	 * @param url
	 * @param postData
	 * @param headerParams
	 * @param connectionTimeout
	 * @param soTimeout
	 * @param reqCharset	 请求数据编码
	 * @param responseCharset	响应数据编码
	 * @return String
	 * @throws Exception
	 */
	public static String doPostXML(String url, String postData, Map<String, String> headerParams, 
			int connectionTimeout, int soTimeout, String reqCharset, String responseCharset) throws Exception {
		// A new client is made for each call, so no connection pool or client state is shared
		// between calls.
		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
		
		PostMethod postMethod = new PostMethod(url);
		postMethod.setRequestHeader("Content-Type","text/html;charset=" + reqCharset);
		
		// These headers go to the client's host configuration as default headers rather than onto
		// this method. Because the client is fresh for each call, they apply only to this request.
		if(headerParams != null && !headerParams.isEmpty()){
			List<Header> headers = new ArrayList<Header>();
			Iterator<String> it = headerParams.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = headerParams.get(key);
				headers.add(new Header(key, value));
			}
			httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers);
		}
		
		// A null or empty postData sends a POST with no body.
		if(postData != null && !"".equals(postData)) {
			postMethod.setRequestEntity(new StringRequestEntity(postData, "text/xml", reqCharset));
		}
		
		try {
			int httpStatus = httpClient.executeMethod(postMethod);
		
			if(HttpStatus.SC_OK == httpStatus) {
			
				// The body is decoded with responseCharset. An empty decoded string is treated as
				// an error, so callers never receive "".
				String responseBody = new String(postMethod.getResponseBody(), responseCharset);
			
				if(responseBody != null && !"".equals(responseBody)){
					return responseBody;
				} else {
					throw new Exception("responseBody is empty!");
				}
			} else {
				throw new Exception("executeMethod fail..." + "httpStatus:" + httpStatus);
			}
		} finally {
			// This runs after a return and after a throw alike, so the connection is freed even on
			// errors.
			postMethod.releaseConnection();
		}
	}

	
	/**
	 * doPost:(发送http post请求). <br/>   
	 * @param url
	 * @param postParams
	 * @param headerParams
	 * @param requestHeaderParams  设置请求的首部字段
	 * @param connectionTimeout	//http连接超时
	 * @param soTimeout		//http连接读取数据超时
	 * @return String
	 * @throws Exception
	 */
	public static String doPost(String url, Map<String, String> postParams, Map<String, String> headerParams, 
			Map<String, String> requestHeaderParams, int connectionTimeout, int soTimeout) throws Exception {
		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
		
		PostMethod postMethod = new PostMethod(url);
		
		//设置请求的首部字段
		if(requestHeaderParams != null && !requestHeaderParams.isEmpty()){
			Iterator<String> it = requestHeaderParams.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = requestHeaderParams.get(key);
				postMethod.addRequestHeader(key, value);
			}
		} 
		
		//httpclient header
		if(headerParams != null && !headerParams.isEmpty()){
			List<Header> headers = new ArrayList<Header>();
			Iterator<String> it = headerParams.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = headerParams.get(key);
				headers.add(new Header(key, value));
			}
			httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers);
		}
		
		//设置post请求参数
		if(postParams != null && !postParams.isEmpty()){
			// The array is sized from the map, and j fills it in iteration order, so each map
			// entry becomes one form parameter.
			NameValuePair[] data = new NameValuePair[postParams.size()];
			Iterator<String> i = postParams.keySet().iterator();
			int j = 0;
			while (i.hasNext()) {
				String key = i.next();
				String value = postParams.get(key);
				data[j++] = new NameValuePair(key, value);
			}
			postMethod.setRequestBody(data);
		} 
		
		try {
			int httpStatus = httpClient.executeMethod(postMethod);
			if(HttpStatus.SC_OK == httpStatus) {
				// This decodes with the JVM default charset, unlike doPostXML and doGet, which
				// take or fix a charset.
				String responseBody = new String(postMethod.getResponseBody());
				if(responseBody != null && !"".equals(responseBody)){
					return responseBody;
				} else {
					throw new Exception("responseBody is empty!");
				}
			} else {
				// Only doPost logs the status before throwing.
				logger.error("executeMethod fail!,statusCode:{}",httpStatus);
				throw new Exception("executeMethod fail..." + "httpStatus:" + httpStatus);
			}
		} finally {
			postMethod.releaseConnection();
		}
	}
	
	public static String doGet(String url, Map<String, Object> getParams, Map<String, String> headerParams) throws Exception {
		// These are the same defaults as doPostXML: 20000 ms to connect and 10000 ms to read.
		return doGet(url,getParams,headerParams,DEFAULT_CONNECT_TIMEOUT,DEFAULT_SO_TIMEOUT);
	}
	
	/**
	 * @param url
	 * @param getParams
	 * @param headerParams
	 * @param connectionTimeout
	 * @param soTimeout
	 * @return String
	 * @throws Exception
	 */
	public static String doGet(String url, Map<String, Object> getParams, Map<String, String> headerParams, 
			int connectionTimeout, int soTimeout) throws Exception {
		
		HttpClient httpClient = new HttpClient();
		httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeout);
		httpClient.getHttpConnectionManager().getParams().setSoTimeout(soTimeout);
		
		// getParams must not be null, because getKeyValueStrTrim throws on null. An empty map
		// gives "", which leaves the url ending in "?" or "&".
		String reqParam = getKeyValueStrTrim(getParams);
		
		// A url that already has a query string is extended with "&", so its existing parameters
		// are kept.
		if(url.contains("?")) {
			url = url + "&" + reqParam;
		} else {
			url = url + "?" + reqParam;
		}
		
		GetMethod getMethod = new GetMethod(url);
		getMethod.setRequestHeader("Content-Type", "text/html;charset=UTF-8");
		
		if(headerParams != null && !headerParams.isEmpty()){
			List<Header> headers = new ArrayList<Header>();
			Iterator<String> it = headerParams.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				String value = headerParams.get(key);
				headers.add(new Header(key, value));
			}
			httpClient.getHostConfiguration().getParams().setParameter("http.default-headers", headers);
		}
		
		try {
			int httpStatus = httpClient.executeMethod(getMethod);
		
			if(HttpStatus.SC_OK == httpStatus) {
			
				// Here the body is always decoded as UTF-8, whatever the server sends.
				String responseBody = new String(getMethod.getResponseBody(), "UTF-8");
			
				if(responseBody != null && !"".equals(responseBody)){
					return responseBody;
				} else {
					throw new Exception("responseBody is empty!");
				}
			} else {
				throw new Exception("executeMethod fail..." + "httpStatus:" + httpStatus);
			}
		} finally {
			getMethod.releaseConnection();
		}

	}
	
	/** 
	 * 将key,value拼接为key1=value1&key2=value2...（跳过空的key或value）
	 * @param map 
	 * @return
	 * @throws Exception 
	 */
	public static String getKeyValueStrTrim(Map<String, Object> map) throws Exception {
		// Only null is rejected; an empty map returns "".
		if (map == null) {
			throw new Exception("map is empty!");
		}
		Iterator<String> it = map.keySet().iterator();
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		
		while (it.hasNext()) {
            String key = it.next();
            Object value = map.get(key);
            // Null or "" keys and values are skipped. "".equals(value) matches only an empty
            // String, so other objects are kept and appended through their string form. For {a=1,
            // b="", c=3} iterated in that order, the result is a=1&c=3.
            if(key == null || "".equals(key) || value == null || "".equals(value) ) {
            	continue;
            }
            // isFirst keeps the "&" off the first kept pair, even when earlier entries were
            // skipped.
            if(isFirst) {
            	sb.append(key).append("=").append(value);
            	isFirst = false;
            } else {
            	sb.append("&").append(key).append("=").append(value);
            }
		}
		return sb.toString();
	}

}
