/*
 * Converts between the shapes payment data takes: gateway XML to a map, a map to a bean and a bean
 * back to a sorted map (both by String field name through reflection), and a map to the
 * key=value&... text that requests and signatures are built from. Key order comes only from the
 * map passed in, because getKeyValueStrEnc follows its iteration order, so callers wanting sorted
 * output pass a SortedMap.
 */
package com.cyvolio.wechatpay.util;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ClassName:AnalysisUtil</p>
 * <p>Description:参数解析工具类</p>
 */
public class AnalysisUtil {
    private static final Logger LOG = LoggerFactory.getLogger(AnalysisUtil.class);

    /**
     * 按字段名把map的值设到clazz的新对象上
     * @param map map
     * @param clazz clazz
     * @return Object，失败时返回null
     */
    public static Object getObjectFromMap(Map<String, String> map, Class<?> clazz) {
        try {
            // Needs a reachable no-argument constructor; any reflection failure is logged and null
            // returned, so callers must check for null.
            Object obj = clazz.newInstance();
            for (Field field : clazz.getDeclaredFields()) {
                // Only String fields named by a map key are set; other fields keep their initial
                // values, such as WeChatWebPayReq's partner default. getDeclaredFields skips
                // inherited fields.
                if (field.getType() == String.class && map.containsKey(field.getName())) {
                    field.setAccessible(true);
                    field.set(obj, map.get(field.getName()));
                }
            }
            return obj;
        } catch (Exception e) {
            LOG.error("getObjectFromMap fail,class:" + clazz.getName(), e);
            return null;
        }
    }

    /**
     * 解析XML，取根节点下各节点的名字和内容
     * @param xml xml
     * @return Map
     * @throws Exception Exception
     */
    public static Map<String, String> doXMLParse(String xml) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        // Reads only direct children of the root; getText returns an element's own text, and a
        // repeated name keeps the last value. Malformed XML throws DocumentException.
        for (Element element : DocumentHelper.parseText(xml).getRootElement().elements()) {
            map.put(element.getName(), element.getText());
        }
        return map;
    }

    /**
     * parseMapToSortedMap
     * @param map map
     * @return 按key排序的map
     */
    public static SortedMap<String, String> parseMapToSortedMap(Map<String, String> map) {
        return new TreeMap<String, String>(map);
    }

    /**
     * 按map的顺序拼成key1=value1&key2=value2...（跳过空值）
     * @param map map
     * @return String
     */
    public static String getKeyValueStr(Map<String, ?> map) {
        return getKeyValueStrEnc(map, null);
    }

    /**
     * 同getKeyValueStr，value按enc做URL编码，enc为null时不编码
     * @param map map
     * @param enc enc
     * @return String
     */
    public static String getKeyValueStrEnc(Map<String, ?> map, String enc) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            // A null or empty value drops the whole pair, so a=1, b="", c=3 gives "a=1&c=3".
            if (value == null || "".equals(value)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("&");
            }
            try {
                // Only values are encoded, never keys; an unknown enc becomes
                // IllegalArgumentException.
                sb.append(entry.getKey()).append("=").append(enc == null ? value : URLEncoder.encode(value.toString(), enc));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return sb.toString();
    }

    /**
     * 取对象非空的String字段
     * @param obj obj
     * @return 字段名 -> 值，按字段名排序
     */
    public static SortedMap<String, String> getMapFromObject(Object obj) {
        SortedMap<String, String> map = new TreeMap<String, String>();
        // Unlike getObjectFromMap, null fields are left out, and a read failure is only logged, so
        // the map can lack entries.
        for (Field field : obj.getClass().getDeclaredFields()) {
            if (field.getType() != String.class) {
                continue;
            }
            field.setAccessible(true);
            try {
                String value = (String) field.get(obj);
                if (value != null) {
                    map.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                LOG.error("can not get field:" + field.getName(), e);
            }
        }
        return map;
    }
}
