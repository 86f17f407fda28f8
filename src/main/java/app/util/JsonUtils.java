/*
 * Reads and writes org.json values without throwing. JsonObjectUtils getters return a default when
 * the object is null or the key is missing or of the wrong type, and log the JSONException message
 * as a warning. JsonArrayUtils does the same by index. Its field getters chain getJsonObjectAt
 * into the JsonObjectUtils getters, so a bad index or a non-object element falls through to the
 * default. The parse helpers turn a string or an intent string extra into a JSONObject or
 * JSONArray, or null.
 */
package app.util;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static class JsonObjectUtils {
		/**
		 * Defaults to 0. org.json converts numeric strings, so a value of "2.5" reads as 2.5
		 * rather than the default.
		 */
		public static double getDouble(JSONObject json, String name) {
			return getDouble(json, name, 0);
		}

		public static double getDouble(JSONObject json, String name, double defaultValue) {
			if (json == null) {
				return defaultValue;
			}
			
			// The default is returned both for a null object, without logging, and for a
			// JSONException, with a warning. The same pattern holds for getInt, getLong and
			// getBoolean.
			double result = defaultValue;
			
			try {
				result = json.getDouble(name);
			} catch (JSONException e) {
				result = defaultValue;
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static int getInt(JSONObject json, String name) {
			return getInt(json, name, 0);
		}

		public static int getInt(JSONObject json, String name, int defaultValue) {
			if (json == null) {
				return defaultValue;
			}
			
			int result = defaultValue;
			
			try {
				// org.json truncates a fractional number toward zero here, so 3.9 reads as 3.
				result = json.getInt(name);
			} catch (JSONException e) {
				result = defaultValue;
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static long getLong(JSONObject json, String name) {
			return getLong(json, name, 0);
		}

		public static long getLong(JSONObject json, String name, long defaultValue) {
			if (json == null) {
				return defaultValue;
			}
			
			long result = defaultValue;
			
			try {
				result = json.getLong(name);
			} catch (JSONException e) {
				result = defaultValue;
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static String getString(JSONObject json, String name) {
			return getString(json, name, "");
		}

		/**
		 * Reports whether the key is present, and a key mapped to JSON null still counts.
		 */
		public static boolean hasKey(JSONObject json, String name) {
			if (json == null) {
				return false;
			}

			return json.has(name);
		}

		public static boolean getBoolean(JSONObject json, String name) {
			return getBoolean(json, name, false);
		}

		public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
			if (json == null) {
				return defaultValue;
			}
			
			boolean result = defaultValue;
			
			try {
				result = json.getBoolean(name);
			} catch (JSONException e) {
				result = defaultValue;
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static String getString(JSONObject json, String name, String defaultValue) {
			if (json == null) {
				return defaultValue;
			}
			
			String result = defaultValue;
			
			try {
				// org.json renders a JSON null as the string "null", and the anchored pattern
				// turns only that exact text into "". So {"a":null} and {"a":"null"} both read as
				// "", while "nullable" is kept.
				result = json.getString(name).replaceAll("^null$", "");
			} catch (JSONException e) {
				result = defaultValue;
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static JSONObject getJsonObject(JSONObject json, String name) {
			if (json == null) {
				return null;
			}
			
			// Unlike the scalar getters, there is no default here. A missing key or a non-object
			// value gives null, so callers must null-check.
			JSONObject result = null;
			
			try {
				result = json.getJSONObject(name);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static JSONArray getJsonArray(JSONObject json, String name) {
			if (json == null) {
				return null;
			}
			
			JSONArray result = null;
			
			try {
				result = json.getJSONArray(name);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}

		public static Object getObject(JSONObject json, String name) {
			if (json == null) {
				return null;
			}
			
			Object result = null;
			
			try {
				result = json.get(name);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}

			return result;
		}

		/**
		 * Writes or replaces the key. Errors from org.json, such as a non-finite number, are
		 * logged and the object is left unchanged.
		 */
		public static void putObject(JSONObject json, String name, Object value) {
			if (json == null) {
				return;
			}

			try {
				json.put(name, value);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
		}

		public static JSONObject parseJsonObjectExtra(Intent intent, String name) {
			if (intent == null) {
				return null;
			}
			
			return parseJsonObject(intent.getStringExtra(name));
		}
		
		public static JSONObject parseJsonObject(String jsonString) {
			// Blank input returns null without logging, and malformed JSON returns null and logs
			// the parse message.
			if (StringUtils.isBlank(jsonString)) {
				return null;
			}
			
			JSONObject result = null;
			
			try {
				result = new JSONObject(jsonString);
			} catch (JSONException e) {
				result = null;
				AppLog.logWarning(e.getMessage());
			}
			return result;
		}
		
		/**
		 * Parses the string, then reads the named object from it, and null at either step yields
		 * null.
		 */
		public static JSONObject getNestedJsonObject(String jsonString, String name) {
			return getJsonObject(parseJsonObject(jsonString), name);
		}
		
		public static JSONArray getJsonArrayFromString(String jsonString, String name) {
			return getJsonArray(parseJsonObject(jsonString), name);
		}
	}

	public static class JsonArrayUtils {
		public static String getStringAt(JSONArray jsonArray, int index) {
			// An empty or null array returns null here without logging. An index out of range on a
			// non-empty array raises a JSONException, which is logged and also gives null.
			if (jsonArray == null || jsonArray.length() == 0) {
				return null;
			}
			
			String result = null;
			
			try {
				// Same "null" to "" mapping as JsonObjectUtils.getString, but a failure returns
				// null rather than an empty string.
				result = jsonArray.getString(index).replaceAll("^null$", "");
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}
		
		public static JSONObject getJsonObjectAt(JSONArray jsonArray, int index) {
			if (jsonArray == null || jsonArray.length() == 0) {
				return null;
			}
			
			JSONObject result = null;
			
			try {
				result = jsonArray.getJSONObject(index);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}
		
		/**
		 * The array getters have no default parameter, so failures give false, 0 or null.
		 */
		public static boolean getBooleanAt(JSONArray jsonArray, int index) {
			if (jsonArray == null || jsonArray.length() == 0) {
				return false;
			}
			
			boolean result = false;
			
			try {
				result = jsonArray.getBoolean(index);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}
		
		public static int getIntAt(JSONArray jsonArray, int index) {
			if (jsonArray == null || jsonArray.length() == 0) {
				return 0;
			}
			
			int result = 0;
			
			try {
				result = jsonArray.getInt(index);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}
		
		public static double getDoubleAt(JSONArray jsonArray, int index) {
			if (jsonArray == null || jsonArray.length() == 0) {
				return 0;
			}
			
			double result = 0;
			
			try {
				result = jsonArray.getDouble(index);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}
		
		public static JSONArray getJsonArrayAt(JSONArray jsonArray, int index) {
			if (jsonArray == null || jsonArray.length() == 0) {
				return null;
			}
			
			JSONArray result = null;
			
			try {
				result = jsonArray.getJSONArray(index);
			} catch (JSONException e) {
				AppLog.logWarning(e.getMessage());
			}
			
			return result;
		}
		
		public static JSONArray parseJsonArrayExtra(Intent intent, String name) {
			if (intent == null) {
				return null;
			}
			
			return parseJsonArray(intent.getStringExtra(name));
		}
		
		/**
		 * Same rules as parseJsonObject, but for a top-level array such as "[1,2]". An object
		 * string like "{}" fails to parse and returns null.
		 */
		public static JSONArray parseJsonArray(String jsonString) {
			if (StringUtils.isBlank(jsonString)) {
				return null;
			}
			
			JSONArray result = null;
			
			try {
				result = new JSONArray(jsonString);
			} catch (JSONException e) {
				result = null;
				AppLog.logWarning(e.getMessage());
			}
			return result;
		}
		
		public static boolean getBooleanField(JSONArray jsonArray, int index, String name) {
			return getBooleanField(jsonArray, index, name, false);
		}
		
		public static double getDoubleField(JSONArray jsonArray, int index, String name) {
			return getDoubleField(jsonArray, index, name, 0);
		}
		
		public static int getIntField(JSONArray jsonArray, int index, String name) {
			return getIntField(jsonArray, index, name, 0);
		}
		
		public static String getStringField(JSONArray jsonArray, int index, String name) {
			return getStringField(jsonArray, index, name, "");
		}
		
		/**
		 * A missing element, a non-object element or a bad index makes getJsonObjectAt return
		 * null, which the object getter answers with defaultValue.
		 */
		public static boolean getBooleanField(JSONArray jsonArray, int index, String name, boolean defaultValue) {
			return JsonObjectUtils.getBoolean(getJsonObjectAt(jsonArray, index), name, defaultValue);
		}
		
		public static double getDoubleField(JSONArray jsonArray, int index, String name, double defaultValue) {
			return JsonObjectUtils.getDouble(getJsonObjectAt(jsonArray, index), name, defaultValue);
		}
		
		public static int getIntField(JSONArray jsonArray, int index, String name, int defaultValue) {
			return JsonObjectUtils.getInt(getJsonObjectAt(jsonArray, index), name, defaultValue);
		}
		
		public static String getStringField(JSONArray jsonArray, int index, String name, String defaultValue) {
			return JsonObjectUtils.getString(getJsonObjectAt(jsonArray, index), name, defaultValue);
		}
	}
}
