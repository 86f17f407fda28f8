/*
 * Converts and formats body and intake measurements: seconds as clock strings, heights between cm
 * and ft, weights between kg and lb, and volumes between ml and oz. The *Conv methods return the
 * unrounded quotient, with null for missing input, while kgToPound, mlToOz and poundToKg round to
 * one decimal through setDecimalRoundUp and ozToMl truncates to whole millilitres through
 * setDecimalRemove. Each conversion has String, int and Double overloads sharing the same
 * arithmetic, and every helper logs its input and output to Logcat.
 */
package com.beldanix.app.swtch.utils;

import android.util.Log;

import com.beldanix.app.swtch.data.net.model.Types;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitUtils {

    /**
     * 소요 시간을 String으로 리턴한다.
     */
    public static String durationString(int value) {
        // value is in seconds and minutes are not capped at 59, so 125 gives "02:05" and 3725
        // gives "62:05".
        int sec = value % 60;
        int min = value / 60;
        return String.format(Locale.US, "%02d:%02d", min, sec);
    }

    public static String durationMinString(int value) {
        // Shows hours and minutes only, dropping seconds: 3725 seconds gives hour 1, minute 2 and
        // "01:02".
        int sec = value % 60;
        int min = (value / 60) % 60;
        int hour = (value / 60 / 60) % 60;
        return String.format(Locale.US, "%02d:%02d", hour, min);
    }

    /**
     * Null when any argument is null, or when the units differ and destUnit matches neither
     * branch; only destUnit decides the direction. Dividing by 0.0328084 ft per cm turns 6 ft into
     * 182.88 cm, and dividing by 30.48 turns 182.88 cm back into 6 ft.
     */
    public static Double heightConv(Types.HeightUnit baseUnit, Types.HeightUnit destUnit, Double value) {
        if(value != null && baseUnit != null && destUnit != null) {
            if(baseUnit.equals(destUnit)) {
                return value;
            } else if(destUnit.equals(Types.HeightUnit.UNIT_CM)) {            // ft  -> cm 변환시에는 cm로 반환한다.
                return value / 0.0328084;
            } else if(destUnit.equals(Types.HeightUnit.UNIT_FT)) {     // cm -> ft  변환시에는 ft로 반환한다.
                return value / 30.48;
            }
        }
        return null;
    }

    /**
     * Same shape as heightConv and also unrounded: 11 lb / 2.20462 gives about 4.99 kg, and 5 kg /
     * 0.453592 gives about 11.02 lb.
     */
    public static Double weightConv(Types.WeightUnit baseUnit, Types.WeightUnit destUnit, Double value) {
        if(value != null && baseUnit != null && destUnit != null) {
            if(baseUnit.equals(destUnit)) {
                return value;
            } else if(destUnit.equals(Types.WeightUnit.UNIT_KG)) {            // lb -> kg 변환시에는 kg로 반환한다.
                return value / 2.20462;
            } else if(destUnit.equals(Types.WeightUnit.UNIT_LB)) {     // kg -> lb 변환시에는 lb로 반환한다.
                return value / 0.453592;
            }
        }
        return null;
    }

    /**
     * Same shape again: 130 ml / 29.5735 gives about 4.40 oz, and 4 oz / 0.033814 gives about
     * 118.29 ml.
     */
    public static Double quantityConv(Types.QuantityUnit baseUnit, Types.QuantityUnit destUnit, Double value) {
        if(value != null && baseUnit != null && destUnit != null) {
            if(baseUnit.equals(destUnit)) {
                return value;
            } else if(destUnit.equals(Types.QuantityUnit.UNIT_OZ)) {            // ml -> oz 변환시에는 oz로 반환한다.
                return value / 29.5735;
            } else if(destUnit.equals(Types.QuantityUnit.UNIT_ML)) {     // oz -> ml 변환시에는 ml로 반환한다.
                return value / 0.033814;
            }
        }
        return null;
    }


    /**
     * Logs a round trip: 5.2 kg gives 11.5 lb (5.2 × 2.20462 = 11.464, rounded) and back to 5.2
     * kg; 130 ml gives 4.4 oz (4.39582 rounded), and 4.4 / 0.033814 ≈ 130.12 truncates back to 130
     * ml. The 5.2 literal selects the Double overload and 130 the int one.
     */
    public static void test() {
        Double pounds =UnitUtils.kgToPound(5.2);
        Double ounces =UnitUtils.mlToOz(130);

        Log.d("UnitUtils", "-----------Kg To Pound----------");
        Log.d("UnitUtils", "결과 -> " + pounds);
        Log.d("UnitUtils", "--------------------------------");

        Log.d("UnitUtils", "-----------Pound To Kg----------");
        Log.d("UnitUtils", "결과 -> " + UnitUtils.poundToKg(pounds));
        Log.d("UnitUtils", "--------------------------------");

        Log.d("UnitUtils", "-----------Ml To Oz----------");
        Log.d("UnitUtils", "결과 -> " + ounces);
        Log.d("UnitUtils", "--------------------------------");

        Log.d("UnitUtils", "-----------Oz To Ml----------");
        Log.d("UnitUtils", "결과 -> " + UnitUtils.ozToMl(ounces));
        Log.d("UnitUtils", "--------------------------------");

    }


    public static Double setDecimalRoundUp(String value) {
        // The US locale keeps '.' as the decimal separator, so the formatted text parses back with
        // Double.parseDouble; %.1f rounds half-up to one decimal, so "2.25" gives 2.3.
        Locale aLocale = new Locale.Builder().setLanguage("en").setRegion("US").build();
        String result = String.format(aLocale, "%.1f", Double.parseDouble(value));
        Log.d("UnitUtils", "RoundUp: " + value + " -> " + result);
        return Double.parseDouble(result);
    }

    public static Double setDecimalRoundDown(String value) {
        // DecimalFormat rounds half-even by default, so values go to the nearest tenth: 1.26 gives
        // 1.3 and 0.25 gives 0.2. The optional digit drops a zero tenth, so 3.0 formats as "3".
        String pattern = "#.#";
        DecimalFormat dec = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        String result = dec.format(Double.parseDouble(value));
        Log.d("UnitUtils", "RoundDown: " + value + " -> " + result);
        return Double.parseDouble(result);
    }

    public static int setDecimalRemove(String value) {
        // The int cast truncates toward zero: "3.9" gives 3 and "-2.7" gives -2. Text that is not
        // a number throws NumberFormatException.
        int truncated = (int) (double) Double.valueOf(value);
        Log.d("UnitUtils", "DecimalRemov: " + value + " -> " + truncated);
        return truncated;
    }

    public static Double kgToPound(String value) {
        // The String is parsed before multiplying, so non-numeric text throws
        // NumberFormatException before any rounding or logging.
        Double result = setDecimalRoundUp(Double.parseDouble(value) * 2.20462);
        Log.d("UnitUtils", "kgToPound: " + value + " -> " + result);
        return result;
    }

    public static Double mlToOz(String value) {
        Double result = setDecimalRoundUp(Double.parseDouble(value) * 0.033814);
        Log.d("UnitUtils", "mlToOz: " + value + " -> " + result);
        return result;
    }

    public static Double poundToKg(String value) {
        Double result = setDecimalRoundUp(Double.parseDouble(value) / 2.20462);
        Log.d("UnitUtils", "poundToKg: " + value + " -> " + result);
        return result;
    }

    public static int ozToMl(String value) {
        Double result = Double.parseDouble(value) / 0.033814;
        Log.d("UnitUtils", "ozToMl: " + value + " -> " + result);
        // Truncates rather than rounds: "4" oz is about 118.29 ml and returns 118.
        return setDecimalRemove(result);
    }

    public static Double kgToPound(int value) {
        // The multiplication widens the int to double, so 3 kg gives 6.61386, which rounds to 6.6.
        Double result = setDecimalRoundUp(value * 2.20462);
        Log.d("UnitUtils", "kgToPound: " + value + " -> " + result);
        return result;
    }

    public static Double mlToOz(int value) {
        Double result = setDecimalRoundUp(value * 0.033814);
        Log.d("UnitUtils", "mlToOz: " + value + " -> " + result);
        return result;
    }

    public static Double poundToKg(int value) {
        Double result = setDecimalRoundUp(value / 2.20462);
        Log.d("UnitUtils", "poundToKg: " + value + " -> " + result);
        return result;
    }

    public static int ozToMl(int value) {
        Double result = value / 0.033814;
        Log.d("UnitUtils", "ozToMl: " + value + " -> " + result);
        return setDecimalRemove(result);
    }

    public static Double kgToPound(Double value) {
        // A null value throws NullPointerException when it is unboxed for the multiplication; the
        // same holds for the other Double overloads.
        Double result = setDecimalRoundUp((value * 2.20462));
        Log.d("UnitUtils", "kgToPound: " + value + " -> " + result);
        return result;
    }

    public static Double mlToOz(Double value) {
        Double result = setDecimalRoundUp((value * 0.033814));
        Log.d("UnitUtils", "mlToOz: " + value + " -> " + result);
        return result;
    }

    public static Double poundToKg(Double value) {
        Double result = setDecimalRoundUp(value / 2.20462);
        Log.d("UnitUtils", "poundToKg: " + value + " -> " + result);
        return result;
    }

    public static int ozToMl(Double value) {
        Double result = value / 0.033814;
        Log.d("UnitUtils", "ozToMl: " + value + " -> " + result);
        return setDecimalRemove(result);
    }

    public static Double setDecimalRoundUp(Double value) {
        // Same rounding as the String overload without the parse step: 4.39582 gives "4.4" and
        // then 4.4.
        String result = String.format(Locale.US, "%.1f", value);
        Log.d("UnitUtils", "RoundUp: " + value + " -> " + result);
        return Double.parseDouble(result);
    }

    public static Double setDecimalRoundDown(Double value) {
        String result = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
        Log.d("UnitUtils", "RoundDown: " + value + " -> " + result);
        return Double.parseDouble(result);
    }

    public static int setDecimalRemove(Double value) {
        // intValue truncates toward zero just like the cast in the String overload, so 118.29
        // gives 118.
        int truncated = value.intValue();
        Log.d("UnitUtils", "DecimalRemov: " + value + " -> " + truncated);
        return truncated;
    }

}
