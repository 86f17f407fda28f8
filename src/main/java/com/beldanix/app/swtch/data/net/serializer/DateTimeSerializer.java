/*
 * Gson adapter for Joda DateTime. It reads timestamps with a zone offset and falls back to a
 * date-only pattern, and it writes timestamps with an offset. On both paths an empty string stands
 * for null.
 */
package com.beldanix.app.swtch.data.net.serializer;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DateTimeSerializer implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
  /**
   * ZZ prints and parses the offset with a colon, such as +09:00.
   */
  private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ").withLocale(Locale.US);
  private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd").withLocale(Locale.US);

  @Override
  public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    String date = json.getAsString();
    if (date.length() == 0) {
      return null;
    }
    try {
      // Every "GMT" substring is removed first, so the remaining text must match the pattern
      // exactly, offset included.
      if( date.contains("GMT") ) date = date.replaceAll("GMT","");
      return DATETIME_FORMAT.parseDateTime(date);
    } catch (Exception e) {
      // The date-only pattern is tried on the GMT-stripped text; if it also fails, its
      // IllegalArgumentException leaves deserialize uncaught.
      return DATE_FORMAT.parseDateTime(date);
    }
  }

  @Override
  public JsonElement serialize(DateTime dateTime, Type typeOfSrc, JsonSerializationContext context) {
    String str;
    try {
      // Null is written as "", which deserialize turns back into null.
      str = (dateTime == null) ? "" : DATETIME_FORMAT.print(dateTime);
    } catch (Exception e) {
      str = DATE_FORMAT.print(dateTime);
    }
    return new JsonPrimitive(str);
  }
}
