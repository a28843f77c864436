/*
 * Formats a date by a pattern, building a fresh SimpleDateFormat on every call so concurrent
 * callers share no formatter state.
 */
package com.renreto.framework.util.date;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
    public static String formatDate(Date date, String pattern)
    {
        return new SimpleDateFormat(pattern).format(date);
    }
}
