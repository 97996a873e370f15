package com.renlato.sdk.bluetooth_framework.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The Class DateUtil.
 */
public class DateUtil {

    /**
     * Formats a date in local time.
     *
     * @param date    the date
     * @param pattern the SimpleDateFormat pattern
     * @return the text
     */
    public static String ToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
