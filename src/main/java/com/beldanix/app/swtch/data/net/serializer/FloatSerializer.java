/*
 * Gson adapter that writes a Float as a JSON string and reads it from either a string or a number.
 * An empty string reads as null, and null is written as an empty string.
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

public class FloatSerializer implements JsonSerializer<Float>, JsonDeserializer<Float> {
  @Override
  public Float deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
    String value = json.getAsString();
    if (value.length() == 0) {
      return null;
    }
    // getAsString also accepts the number 1.5 as "1.5"; text that is not a number, such as "abc",
    // makes parseFloat throw NumberFormatException, which is not caught here.
    return Float.parseFloat(value);
  }

  @Override
  public JsonElement serialize(Float src, Type typeOfSrc, JsonSerializationContext context) {
    // Float.toString(1.5f) gives "1.5", so the value is sent quoted.
    String value = (src == null) ? "" : Float.toString(src);
    return new JsonPrimitive(value);
  }
}
