/*
 * Collects helpers for date text, strings, localized labels and a few Android lookups. Date
 * methods build a new SimpleDateFormat from the given pattern on each call and turn parse failures
 * into a fallback (the input, null or 0) instead of throwing ParseException. Age and elapsed-time
 * texts come from Joda-Time periods measured from the given moment to now and fill resource format
 * strings with Locale.US. The mode helpers translate between the stimulation and expression step
 * labels in resources and fixed codes or levels.
 */
package com.beldanix.app.swtch.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.beldanix.app.swtch.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

@SuppressWarnings("unused")
public class Utils {

    public static String toDateString(String date, String fromPtn, String toPtn) {
        // Both formats use the default locale, so month or day names in either pattern follow the
        // device language; text that does not parse comes back unchanged.
        SimpleDateFormat fromDateSdf = new SimpleDateFormat(fromPtn);
        SimpleDateFormat toDateSdf = new SimpleDateFormat(toPtn);

        try {
            return toDateSdf.format(fromDateSdf.parse(date));
        } catch (ParseException p) {
            return date;
        }
    }

    public static Date parseDate(String dateStr) {
        return parseDate(dateStr, "yyyy-MM-dd HH:mm:ss");
    }

    public static Date parseDate(String dateStr, String parsePattern) {
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing; only text the pattern cannot read returns null.
        SimpleDateFormat dateFormat = new SimpleDateFormat(parsePattern);

        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getToday(String format) {
        if (format == null) format = "yyyyMMdd";

        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        Date currentTime = new Date();
        return formatter.format(currentTime);
    }

    public static String getLanguageCode(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        // The language comes from the locale of the current resource configuration, as an ISO 639
        // code such as "en".
        Locale loc = conf.locale;

        return loc.getLanguage();
    }

    /**
     * Returns the whole days between the two dates whatever their order; a parse failure of either
     * date also returns 0, the same as two equal dates.
     */
    public static long getDiffOfDay(String format, String firstDate, String secondDate) {
        if (format == null) format = "yyyyMMdd";
        SimpleDateFormat simple = new SimpleDateFormat(format);
        Date first = null;
        Date second = null;
        try {
            first = simple.parse(firstDate);
            second = simple.parse(secondDate);


            // Each time is taken with its own zone offset, so a daylight-saving change between
            // the dates does not make a day 23 or 25 hours long.
            long calDate = second.getTime() + simple.getTimeZone().getOffset(second.getTime())
                    - first.getTime() - simple.getTimeZone().getOffset(first.getTime());
            // Integer division drops a partial day: 47 hours between the two times gives 1.
            long calDateDays = calDate / (24 * 60 * 60 * 1000);

            calDateDays = Math.abs(calDateDays);

            return calDateDays == 0 ? 0 : calDateDays;
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The literal text "null" or "NULL" counts as empty just like null and ""; whitespace-only
     * text does not.
     */
    public static boolean isNull(String str) {
        return str == null || "".equals(str) || "null".equals(str) || "NULL".equals(str);
    }

    /**
     * The value as text, left-padded with '0' to the width: fill(9, 2) gives "09". Longer values
     * come back whole.
     */
    public static String fill(int value, int width) {
        return fill(String.valueOf(value), width);
    }

    public static String fill(String value, int width) {
        // The String form pads any text, e.g. fill("7a", 4) gives "007a"; a null value throws
        // NullPointerException from the StringBuilder constructor.
        StringBuilder builder = new StringBuilder(value);
        while (builder.length() < width) {
            builder.insert(0, '0');
        }
        return builder.toString();
    }

    public static boolean isYn(String str) {
        // Only "Y" or "y" is true; null, "N" and anything else are false.
        return "Y".equals(str) || "y".equals(str);
    }

    public static String getTrimmedString(String str) {
        // null becomes ""; other text has leading and trailing whitespace removed.
        return str == null || str.equals("") ? "" : str.trim();
    }

    public static String formatPhoneNumber(String number) {
        // Only 11-character input is split, as 3-4-4: "12345678901" gives "123-4567-8901". Any
        // other length, or null, comes back unchanged, and the characters are not checked to be
        // digits.
        if (number == null || number.length() != 11) return number;
        return String.format(Locale.US, "%s-%s-%s", number.substring(0, 3), number.substring(3, 7), number.substring(7));
    }

    public static String timePeriodStr(DateTime date, Context context) {
        DateTime now = DateTime.now();

        // Each Period counts the whole gap in a single unit, so 26 hours ago gives 1 day, 26 hours
        // and 1560 minutes; the checks below pick the largest unit that reaches 1.
        Period days = new Period(date, now, PeriodType.days());
        Period hours = new Period(date, now, PeriodType.hours());
        Period minutes = new Period(date, now, PeriodType.minutes());

        if (days.getDays() > 0) {
            return String.format(Locale.US, context.getString(R.string.days_ago), days.getDays());
        } else if (hours.getHours() >= 1) {
            return String.format(Locale.US, context.getString(R.string.hours_ago), hours.getHours());
        } else if (minutes.getMinutes() >= 0) {
            return String.format(Locale.US, context.getString(R.string.minutes_ago), minutes.getMinutes());
        }
        return "";
    }

    public static String getModeCodeChange(Context con, String codeName){
        // Compares against the label text from the current resources, so codeName must be in the
        // language the resources resolve to now; an unknown label gives null.
        if(con.getResources().getString(R.string.stimulation_step_storongly).equals(codeName)){
            return "MODE0010";
        } else if(con.getResources().getString(R.string.stimulation_step_weakly).equals(codeName)){
            return "MODE0020";
        } else if(con.getResources().getString(R.string.expression_step_simple).equals(codeName)){
            return "MODE0030";
        }  else if(con.getResources().getString(R.string.expression_step_natural).equals(codeName)){
            return "MODE0040";
        }  else if(con.getResources().getString(R.string.expression_step_custom).equals(codeName)){
            return "MODE0050";
        } else {
            return null;
        }
    }

    public static String getModeCodeText(Context con, int codeLevel) {
        // Levels run in a different order from the MODE codes: level 1 is the natural expression
        // step (MODE0040) and level 5 the strong stimulation step (MODE0010). Levels outside 1 to
        // 5 give null.
        switch (codeLevel) {
            case 1:
                return con.getResources().getString(R.string.expression_step_natural);
            case 2:
                return con.getResources().getString(R.string.expression_step_simple);
            case 3:
                return con.getResources().getString(R.string.expression_step_custom);
            case 4:
                return con.getResources().getString(R.string.stimulation_step_weakly);
            case 5:
                return con.getResources().getString(R.string.stimulation_step_storongly);
            default:
                return null;
        }
    }

    public static String babyCycleStr(DateTime birthday, Context ctx) {
        DateTime now = DateTime.now();

        // ym splits the gap into years, months and leftover days, while d counts the same gap in
        // days only.
        Period ym = new Period(birthday, now, PeriodType.yearMonthDay());
        Period d = new Period(birthday, now, PeriodType.days());

        if (ym.getYears() > 0) {
            // From one year on, shows years and the leftover months of ym.
            return String.format(Locale.US, ctx.getString(R.string.baby_cycle_year_month_format), ym.getYears(), ym.getMonths() % 12);
        } else if (d.getDays() > 100) {
            // From 101 days up to one year, shows months and leftover days of ym rather than the
            // plain day count, e.g. 150 days shows as months plus days.
            return String.format(Locale.US, ctx.getString(R.string.baby_cycle_month_day_format), ym.getMonths(), ym.getDays());
        } else if (d.getDays() >= 0) {
            // Up to 100 days, shows the plain day count; a birthday in the future gives negative
            // days and "".
            return String.format(Locale.US, ctx.getString(R.string.baby_cycle_days_format), d.getDays());
        } else {
            return "";
        }
    }

    /**
     * Uses the same thresholds as babyCycleStr so the title matches the text chosen there: age
     * from one year or above 100 days, age2 from 0 to 100 days, and "" for a future birthday.
     */
    public static String babyCycleTitle(DateTime birthday, Context ctx) {
        DateTime now = DateTime.now();

        Period ym = new Period(birthday, now, PeriodType.yearMonthDay());
        Period d = new Period(birthday, now, PeriodType.days());

        if (ym.getYears() > 0 || d.getDays() > 100) {
            return ctx.getString(R.string.age);
        } else if (d.getDays() >= 0) {
            return ctx.getString(R.string.age2);
        } else {
            return "";
        }
    }

    public static String topActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the first entry of getRunningTasks(1) and returns the package of its top activity.
        ActivityManager.RunningTaskInfo ri = am.getRunningTasks(1).get(0);
        return ri.topActivity.getPackageName();
    }

    /**
     * Same lookup as Systems.versionName, but gives null instead of "" when the package is not
     * found.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Signed day count from startDate to endDate, both yyyyMMdd; unlike getDiffOfDay the sign is
     * kept, and any exception, including one from null input, gives 0.
     */
    private static int getDiffDayCount(String startDate, String endDate) {
        //날짜 형식 설정. 필요한 다른 포맷이 있다면 해당 패턴을 작성하면 된다.
        SimpleDateFormat
                simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        int diffDays = 0;
        try {
            //입력받은 String타입의 날짜 데이터를 Date타입으로 변환한다.
            Date d1 = simpleDateFormat.parse(endDate);
            Date d2 = simpleDateFormat.parse(startDate);
            //d1 시간을 밀리초단위로 변환 후 빼주고 다시 초단위, 분단위, 시간단위로 변환해주는 작업이다.
            diffDays = (int) ((d1.getTime() + simpleDateFormat.getTimeZone().getOffset(d1.getTime())
                    - d2.getTime() - simpleDateFormat.getTimeZone().getOffset(d2.getTime())) / 1000 / 60 / 60 / 24); //일자
            return diffDays;
        } catch (Exception e) {
            return 0;
        }
    }


    /**
     * Returns null when the provider gives no cursor or no row. The cursor is closed in finally on
     * every path, including when the provider has no DATA column and getColumnIndexOrThrow throws.
     */
    public static String getRealPathFromContentUri(Context context, Uri uri) {

        Cursor cursor = null;

        try {

            // Projects only the DATA column, which holds a file-system path for MediaStore rows.
            String[] proj = { MediaStore.Images.Media.DATA };

            cursor = context.getContentResolver().query(uri, proj, null, null, null);

            // No cursor or no row (the item is gone) gives null.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            return cursor.getString(column_index);

        } finally {

            if (cursor != null) {

                cursor.close();

            }

        }
    }

}
