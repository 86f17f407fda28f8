/*
 * Formats and parses date-time text with Joda-Time. Each method builds its formatter from a
 * pattern and fixes the locale to Locale.US, so the output does not follow the device language.
 */
package com.beldanix.app.swtch.utils;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeUtils {

    public static final String FULL_TIME = "yyyy-MM-dd'T'HH:mm:ssZZ";
    public static final String  Y_M_D_H_M= "yyyy-MM-dd HH:mm";
    public static final String  Y_M_D= "yyyy-MM-dd";

    /**
     * Formats the current time with the pattern and parses the result back, so fields the pattern
     * lacks are dropped. With Y_M_D, for example, the result is the start of today in the default
     * time zone.
     */
    public static DateTime getNowTime(String timeType){
        DateTimeFormatter formatter = DateTimeFormat.forPattern(timeType)
                .withLocale(Locale.US);
        // current time reduced to the precision of the given pattern
        return formatter.parseDateTime(new DateTime().toString(formatter));
    }

    public static String getNowTimeToString(String timeType){
        DateTimeFormatter formatter = DateTimeFormat.forPattern(timeType)
                .withLocale(Locale.US);
        return new DateTime().toString(formatter);
    }

    public static String timeToTimeToString(
            String time,
            String fromPattern,
            String toPattern){
        DateTimeFormatter fromFormatter = DateTimeFormat.forPattern(fromPattern)
                .withLocale(Locale.US);
        // Throws IllegalArgumentException when time does not match fromPattern.
        DateTime dateTime = fromFormatter.parseDateTime(time);
        DateTimeFormatter toFormatter = DateTimeFormat.forPattern(toPattern)
                .withLocale(Locale.US);
        // Fields that toPattern lacks are left out, so a Y_M_D_H_M value rewritten with Y_M_D
        // keeps only the day.
        return dateTime.toString(toFormatter);
    }
}
