/*
 * Date and time helpers built on Calendar and SimpleDateFormat: one computes today's local
 * midnight in milliseconds, and the others format an epoch time or move a date string forward by
 * one day. Both formatting methods replace the shared static formatter with a new pattern on each
 * call, so its pattern at any moment is whatever the last call set.
 */
package com.ck.sdk.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>
 * 文件名称:	TimeUtils.java
 * <p>
 * 功能描述:	主要完成时间类运算
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtils {
	
    public final static String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    public final static String MM_CPS_FORMAT = "yyyy/MM/dd HH:mm:ss";
    
    public final static String TIME_LONG_FORMAT = "yyyyMMdd HH:mm:ss";
    
    public final static String TIME_FORMAT = "HH:mm:ss";
    
    public final static String TIME_SHORT_FORMAT = "HH:mm";
    
    public final static String TIME_MONTH_DATE_FORMAT = "MM月dd日";

    public final static String TIME_DATA_TIME_FORMAT = "MM月dd日  HH:mm";

	public final static String SHORT_FORMAT = "yyyy-MM-dd";

    private static SimpleDateFormat formatter = new SimpleDateFormat();
    
    public static void main(String[] agrs) {
    }


	/** 返回当天零点的时间戳，时、分、秒、毫秒都为0 */
	public static long getZeroTime()
	{
		// Calendar.getInstance uses the default time zone, so the result is local midnight; at
		// 15:42:10.500 the four field resets give 00:00:00.000 of the same day.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTimeInMillis();
	}

    
    /**
     * 获得格式化的时间
     */
    public static String getMMCPSTime(long time) {
        // The result always has the slash layout, e.g. 2024/03/05 09:07:01, whatever pattern the
        // formatter held before.
        formatter = new SimpleDateFormat(MM_CPS_FORMAT);
        return formatter.format(new Date(time));
    }
    
    public static String getNextDate(String dateStr, String dataType) {
        String nextDate = "";
        // dataType serves as the pattern for both parsing and formatting, so the output keeps the
        // input's layout; if parsing fails, the catch does nothing and the empty string is
        // returned.
        formatter = new SimpleDateFormat(dataType);
        try {
            Date date = formatter.parse(dateStr);
            Date nDate = new Date(date.getTime());
            // Date.setDate lets the day overflow into the next month, so with SHORT_FORMAT an
            // input ending in -01-31 gives a result ending in -02-01.
            nDate.setDate(date.getDate() + 1);
            nextDate = formatter.format(nDate);
        } catch (ParseException p) {
        }
        return nextDate;
    }

}
