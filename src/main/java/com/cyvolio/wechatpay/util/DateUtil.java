package com.cyvolio.wechatpay.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>ClassName:DateUtil</p>
 * <p>Description:日期工具类</p>
 */
public class DateUtil {
    private static final Logger LOG = LoggerFactory.getLogger(DateUtil.class);
    /** yyyy-MM-dd HH:mm:ss **/
    public static final String SP1 = "yyyy-MM-dd HH:mm:ss";
    /** yyyyMMddHHmmss **/
    public static final String SP2 = "yyyyMMddHHmmss";
    /**
     * parseTime
     * @param time 时间
     * @param before 解析前规则
     * @param after 解析后规则
     * @return after
     * @throws Exception Exception
     */
    public static String parseTime(String time, String before, String after) throws Exception {
        // A new SimpleDateFormat is built on each call because instances are not thread-safe.
        // Sharing one across threads can corrupt parse results.
        SimpleDateFormat bfSp = new SimpleDateFormat(before);
        SimpleDateFormat afSp = new SimpleDateFormat(after);
        try {
            // Converts between layouts, e.g. an SP2 string into SP1 form. A ParseException is
            // logged and rethrown to the caller.
            return afSp.format(bfSp.parse(time));
        } catch (ParseException e) {
            LOG.error("can not parse time[{}]", time);
            throw e;
        }
    }
    /**
     * 获取现在时间
     * @param format format
     * @return format
     */
    public static String getCurrentTime(String format) {
        SimpleDateFormat sp = new SimpleDateFormat(format);
        return sp.format(new Date());
    }
    /**
     * 将现在时间按小时向前推或向后推
     * if amount < 0 then 向前推
     * if amount > 0 then 向后推
     * @param amount amount
     * @param format format
     * @return format
     */
    public static String getTimeAfter(int amount, String format) {
        Calendar cal = Calendar.getInstance();
        // The amount is in hours in the default time zone. For example, -2 gives the time two
        // hours ago and 3 gives three hours ahead.
        cal.add(Calendar.HOUR_OF_DAY, amount);
        SimpleDateFormat sp = new SimpleDateFormat(format);
        return sp.format(cal.getTime());
    }
}
