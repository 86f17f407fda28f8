/*
 * Formats numbers, phone numbers and date strings for display. Parsing and formatting failures
 * fall back to an empty string, null or the original input instead of throwing. DateUtils builds a
 * new SimpleDateFormat on each call.
 */
package app.util;

import android.annotation.SuppressLint;
import android.telephony.PhoneNumberUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class FormatUtils {
    public static class NumberUtils {
        /**
         * Groups digits in threes and shows no fraction digits, so 1234567.89 becomes "1,234,568"
         * and 0.4 becomes "0". The separator follows the default locale.
         */
        private static final String DECIMAL_PATTERN = "###,###,###,###,###,##0";

        public static String formatNumber(double number) {
            return new DecimalFormat(DECIMAL_PATTERN).format(number);
        }

        public static String formatNumberString(String numeric) {
            if (StringUtils.isBlank(numeric)) {
                return "";
            }

            try {
                return formatNumber(Double.parseDouble(numeric));
            } catch (Exception e) {
                // Input that is not a number, such as "12a", is returned unchanged.
                return numeric;
            }
        }

        public static String formatPhoneNumber(String phoneNumber) {
            if (StringUtils.isBlank(phoneNumber)) {
                return "";
            }

            // Every non-digit is stripped first, so "(02) 123-4567" becomes "021234567" before
            // PhoneNumberUtils formats it. A leading plus sign is dropped too.
            phoneNumber = phoneNumber.replaceAll("\\D", "");
            return PhoneNumberUtils.formatNumber(phoneNumber);
        }
    }

    @SuppressLint("SimpleDateFormat")
    public static class DateUtils {
        public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

        public static Calendar parseCalendar(String dateString, String pattern) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            Calendar result = new GregorianCalendar();

            try {
                result.setTime(dateFormat.parse(dateString));
            } catch (Exception e) {
                // A string that does not match the pattern yields null rather than a calendar.
                result = null;
            }

            return result;
        }

        public static String convertDateFormat(String dateString, String outputPattern) {
            // Expects the input in DEFAULT_PATTERN, and convertDate returns input that does not
            // parse unchanged.
            return convertDate(dateString, DEFAULT_PATTERN, outputPattern);
        }

        public static String formatCalendar(Calendar cal, String pattern) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            String result = "";

            if (cal == null) {
                return result;
            }

            try {
                result = dateFormat.format(cal.getTime());
            } catch (Exception e) {
                result = "";
            }

            return result;
        }

        public static String formatMillis(long millis, String pattern) {
            final Date date = new Date(millis);
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            String result = "";

            try {
                result = dateFormat.format(date);
            } catch (Exception e) {
                result = "";
            }

            return result;
        }

        public static String convertDate(String inputDate, String inputPattern, String outputPattern) {
            Calendar cal = parseCalendar(inputDate, inputPattern);
            return cal != null ? formatCalendar(cal, outputPattern) : inputDate;
        }
    }
}
