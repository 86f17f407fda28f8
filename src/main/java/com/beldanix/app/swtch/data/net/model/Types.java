/*
 * Enums for the units, genders and locations used by the network models, each paired with a nested
 * Gson adapter. For the integer-keyed enums (QuantityUnit, WeightUnit, HeightUnit, Gender), the
 * adapter writes the constant's id as a JSON string and reads it back as an index into values().
 * Location instead uses a short text code. The unit enums build display text from unit and format
 * fields that setUnitString can replace at runtime. Because enum constants are single shared
 * instances, such a change applies to every later caller.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.beldanix.app.swtch.R;

import java.lang.reflect.Type;
import java.util.Locale;

public class Types {

  /**
   * Volume unit: millilitres print with no decimals, ounces with one.
   */
  public enum QuantityUnit {
    UNIT_ML(0, "ml", "%.0f"),
    UNIT_OZ(1,"oz", "%.1f");

    /**
     * Doubles as the index into values(), so valueOf and Serializer depend on the ids 0 and 1
     * matching declaration order.
     */
    public final int id;

    public String unit;
    private String format;

    QuantityUnit(int id, String unit, String format) {
      this.id = id;
      this.unit = unit;
      this.format = format;
    }

    public String formatValue(Double vol) {
      if (vol == null) return "";
      // Appends the unit after a space, so UNIT_OZ with 12.34 gives "12.3 oz"; Locale.US keeps a
      // dot as the decimal mark whatever the device locale.
      return String.format(Locale.US, format + " " + this.unit, vol);
    }

    public String formatValue(Float vol) {
      if (vol == null) return "";
      return formatValue((double)vol);
    }

    public String formatValueWOUnit(Double vol) {
      if (vol == null) return "";
      // Same number with no unit, so UNIT_ML with 250.4 gives "250".
      return String.format(Locale.US, format, vol);
    }

    public String formatValueWOUnit(Float vol) {
      if (vol == null) return "";
      return formatValueWOUnit((double)vol);
    }
    
    /**
     * Gives the same text that Serializer writes, for example "1" for UNIT_OZ.
     */
    public String getId() { return Integer.toString(id); }

    /**
     * A null argument keeps the current value, so one field can be replaced alone.
     */
    public void setUnitString(String unit, String format) {
      if (unit != null) {
        this.unit = unit;
      }
      if (format != null) {
        this.format = format;
      }
    }
    
    public static QuantityUnit valueOf(int id) {
      // An id out of range, such as -1 or 2, gives null instead of throwing.
      if (id < 0 || id >= QuantityUnit.values().length) return null;
      return QuantityUnit.values()[id];
    }

    public static class Serializer implements JsonSerializer<QuantityUnit>, JsonDeserializer<QuantityUnit> {
      @Override
      public QuantityUnit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // getAsInt accepts both the number 1 and the string "1", so it reads back what serialize
        // writes.
        Integer id = json.getAsInt();
        if (id < 0 || id >= QuantityUnit.values().length) return null;
        return QuantityUnit.values()[id];
      }

      @Override
      public JsonElement serialize(QuantityUnit src, Type typeOfSrc, JsonSerializationContext context) {
        // A null unit is written as "".
        String value = (src == null) ? "" : Integer.toString(src.id);
        return new JsonPrimitive(value);
      }
    }
  }

  public enum WeightUnit {
    /**
     * Large-unit formats already contain the unit text; the third format prints a whole number of
     * the small unit.
     */
    UNIT_KG(0,"kg", "%.1f kg", "g", "%.0f",  "%d g",1000),
    UNIT_LB(1,"lb", "%.1f pound", "oz", "%.0f", "%d oz", 16);

    public final int id;

    public String unit;
    private String format;
    public String smallUnit;
    private String smallUnitFormat;
    private String smallUnitFormat2;
    private int smallUnitRatio;

    WeightUnit(int id, String unit, String format, String smallUnit, String smallUnitFormat, String smallUnitFormat2, int smallUnitRatio) {
      this.id = id;
      this.unit = unit;
      this.format = format;
      this.smallUnit = smallUnit;
      this.smallUnitFormat = smallUnitFormat;
      this.smallUnitFormat2 = smallUnitFormat2;
      this.smallUnitRatio = smallUnitRatio;
    }

    public String formatValue(Double weight) {
      if (weight == null) return "";
      // Unlike QuantityUnit, the unit comes from format itself, so UNIT_LB with 3.5 gives "3.5
      // pound".
      return String.format(Locale.US, format, weight);
    }

    public String formatValue2(Double weight) {
      if (weight == null) return "";
      // Kilogram values up to 5 are shown in grams
      if (id == UNIT_KG.id && weight <= 5) {
        // The cast truncates rather than rounds: 2.3456 kg becomes 2345.6 and then 2345, giving
        // "2345 g"; 5 itself gives "5000 g", while 5.01 falls through to "5.0 kg".
        return String.format(Locale.US, smallUnitFormat2, (int)(weight * 1000));
      }
      return String.format(Locale.US, format, weight);
    }

    /**
     * Each null argument leaves that field as it was.
     */
    public void setUnitString(String unit, String format, String smallUnit, String smallUnitFormat, String smallUnitFormat2) {
      if (unit != null) {
        this.unit = unit;
      }
      if (format != null) {
        this.format = format;
      }
      if (smallUnit != null) {
        this.smallUnit = smallUnit;
      }
      if (smallUnitFormat != null) {
        this.smallUnitFormat = smallUnitFormat;
      }
      if (smallUnitFormat2 !=null)
        this.smallUnitFormat2 = smallUnitFormat2;
    }
    
    public static WeightUnit valueOf(int id) {
      if (id < 0 || id >= WeightUnit.values().length) return null;
      return WeightUnit.values()[id];
    }

    public static class Serializer implements JsonSerializer<WeightUnit>, JsonDeserializer<WeightUnit> {
      @Override
      public WeightUnit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Integer id = json.getAsInt();
        if (id < 0 || id >= WeightUnit.values().length) return null;
        return WeightUnit.values()[id];
      }

      @Override
      public JsonElement serialize(WeightUnit src, Type typeOfSrc, JsonSerializationContext context) {
        String value = (src == null) ? "" : Integer.toString(src.id);
        return new JsonPrimitive(value);
      }
    }
  }

  /**
   * Both formats include the unit text, so UNIT_CM with 172.34 gives "172.3 cm".
   */
  public enum HeightUnit {
    UNIT_CM(0, "cm", "%.1f cm"),
    UNIT_FT(1, "ft", "%.1f ft");

    public final int id;

    public String unit;
    private String format;

    HeightUnit(int id, String unit, String format) {
      this.id = id;
      this.unit = unit;
      this.format = format;
    }

    public String formatValue(Double height) {
      if (height == null) return "";
      return String.format(Locale.US, format, height);
    }
    
    public void setUnitString(String unit, String format) {
      if (unit != null) {
        this.unit = unit;
      }
      if (format != null) {
        this.format = format;
      }
    }

    public static HeightUnit valueOf(int id) {
      if (id < 0 || id >= HeightUnit.values().length) return null;
      return HeightUnit.values()[id];
    }

    public static class Serializer implements JsonSerializer<HeightUnit>, JsonDeserializer<HeightUnit> {
      @Override
      public HeightUnit deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Integer id = json.getAsInt();
        if (id < 0 || id >= HeightUnit.values().length) return null;
        return HeightUnit.values()[id];
      }

      @Override
      public JsonElement serialize(HeightUnit src, Type typeOfSrc, JsonSerializationContext context) {
        String value = (src == null) ? "" : Integer.toString(src.id);
        return new JsonPrimitive(value);
      }
    }
  }

  public enum Gender {
    /**
     * label holds an Android string resource id, not display text.
     */
    GENDER_MALE(0,R.string.man),
    GENDER_FEMALE(1,R.string.woman),
    GENDER_OTHER(2,R.string.nonbinary);

    public final int id;
    public int label;

    Gender(int id, int label) {
      this.id = id;
      this.label = label;
    }

    public String getId() { return Integer.toString(id); }

    public static Gender valueOf(int id) {
      if (id < 0 || id >= Gender.values().length) return null;
      return Gender.values()[id];
    }

    public static class Serializer implements JsonSerializer<Gender>, JsonDeserializer<Gender> {
      @Override
      public Gender deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Integer id = json.getAsInt();
        if (id < 0 || id >= Gender.values().length) return null;
        return Gender.values()[id];
      }

      @Override
      public JsonElement serialize(Gender src, Type typeOfSrc, JsonSerializationContext context) {
        String value = (src == null) ? "" : Integer.toString(src.id);
        return new JsonPrimitive(value);
      }
    }
  }

  /**
   * Keyed by a text code rather than an index, so it has no valueOf(int).
   */
  public enum Location {
    LOCATION_JP("jp","日本"),
    LOCATION_CH("cn","中国");

    public final String id;
    public final String name;

    Location(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * Returns the same value as getId.
     */
    public String getCode() {
      return this.id;
    }

    public String getId() { return this.id; }

    public static class Serializer implements JsonSerializer<Location>, JsonDeserializer<Location> {
      @Override
      public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // Matches the code that serialize writes, for example "jp". Any other string, "" too,
        // gives null.
        for (Location location : Location.values()) {
          if (location.id.equals(json.getAsString())) return location;
        }
        return null;
      }

      @Override
      public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
        // A null location is written as "", which deserialize reads back as null because no code
        // matches it.
        String value = (src == null) ? "" : src.id;
        return new JsonPrimitive(value);
      }
    }
  }
}
