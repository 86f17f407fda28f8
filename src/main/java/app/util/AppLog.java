/*
 * Wraps android.util.Log in static helpers that do nothing when the enabled flag is false. The
 * one-argument forms log under the fixed TAG. The dump helpers for exceptions, JSON and intents
 * append a random id from 0 to 9999 to the tag so the lines of one dump can be grouped. JSON and
 * intent dumps are framed with separator lines, and each line goes through logWarning or logDebug.
 */
package app.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppLog {
	private static final String TAG = "RICHWARE_LOG";

	/**
	 * Copied from AppConfig.enabled once, when this class is initialized, so changing
	 * AppConfig.enabled later has no effect here.
	 */
	private static boolean enabled = AppConfig.enabled;

	public static void logException(Exception e) {
		logException(TAG, e);
	}

	public static void logError(String message) {
		logError(TAG, message);
	}

	public static void logInfo(String message) {
		logInfo(TAG, message);
	}

	public static void logVerbose(String message) {
        logVerbose(TAG, message);
    }

	public static void logWarning(String message) {
        logWarning(TAG, message);
    }
	
	public static void logException(String header, Exception e) {
		if (!enabled) {
			return;
		}
		
		// The id tags every line of this dump, but it is random, so two dumps can share an id. The
		// message and each stack frame go out at warning level, one line per frame.
		int id = (int)(Math.random() * 10000);
		header += " (" + id + ")";
		logWarning(header, "message : " + e.getMessage());
		StackTraceElement[] stes = e.getStackTrace();
		for (StackTraceElement ste : stes) {
			logWarning(header, ste.toString());
		}
	}

	public static void logError(String header, String message) {
		if (!enabled) {
			return;
		}
		
		Log.e(header, message);
	}

	public static void logInfo(String header, String message) {
		if (!enabled) {
			return;
		}
		
		Log.i(header, message);
	}

	public static void logVerbose(String header, String message) {
		if (!enabled) {
			return;
		}
		
		Log.v(header, message);
	}

	public static void logWarning(String header, String message) {
		if (!enabled) {
			return;
		}
		
		Log.w(header, message);
	}

	public static void logDebug(String message) {
		logDebug(TAG, message);
	}

	public static void logDebug(String header, String message) {
		if (!enabled) {
			return;
		}

		Log.d(header, message);
	}

	public static void logJsonObject(JSONObject json) {
        logJsonObject(TAG, json);
	}

	public static void logJsonObject(String header, JSONObject jso) {
		if (!enabled) {
			return;
		}
		
		int id = (int)(Math.random() * 10000);
		header += " jsonObject(" + id + ")";
		logDebug(header, "=============================================================================================================================");
		// A null object is routed through the catch as an exception so its message is logged
		// inside the separators. The finally block prints the closing separator on every path.
		try {
			if (jso == null) {
				throw new Exception("json is null");
			}
			
			logDebug(header, jso.toString());
		} catch (Exception e) {
			logDebug(header, e.getMessage());
		} finally {
			logDebug(header, "=============================================================================================================================");
		}
	}

	public static void logJsonArray(JSONArray ja) {
        logJsonArray(TAG, ja);
	}

	public static void logJsonArray(String header, JSONArray ja) {
		if (!enabled) {
			return;
		}
		
		int id = (int)(Math.random() * 10000);
		header += " jsonArray(" + id + ")";
		logDebug(header, "=============================================================================================================================");
		try {
			if (ja == null) {
				throw new Exception("json is null");
			}
			
			// Each element is logged under its own index tag, such as "RICHWARE_LOG jsonArray(42)
			// [3]". An element that is not an object makes getJsonObjectAt return null, and
			// calling toString on it throws. The catch then logs that exception's message and the
			// remaining elements are skipped. An empty array is logged whole as "[]".
			if (ja.length() != 0) {
				for (int i = 0; i < ja.length(); i++) {
					logDebug(header + " [" + i + "]", JsonUtils.JsonArrayUtils.getJsonObjectAt(ja, i).toString());
				}
			} else {
				logDebug(header, ja.toString());
			}
		} catch (Exception e) {
			logDebug(header, e.getMessage());
		} finally {
			logDebug(header, "=============================================================================================================================");
		}
	}

	public static void logIntent(Intent intent) {
        logIntent(TAG, intent);
	}

	public static void logIntent(String header, Intent intent) {
		if (!enabled) {
			return;
		}
		
		int id = (int)(Math.random() * 10000);
		header += " intent(" + id + ")";
		logDebug(header, "=============================================================================================================================");
		try {
			if (intent == null) {
				throw new Exception("intent is null");
			}
			
			logDebug(header, "action : " + intent.getAction());

			
			// Data is logged only when it is set, while the action line is printed even when the
			// action is null.
			if (intent.getData() != null) {
				logDebug(header, "data : " + intent.getData().toString());
			}
			
			

			Bundle extras = intent.getExtras();
			
			if (extras != null) {
				
				// Values are labelled by their runtime type. Types not listed here, including
				// arrays, Parcelables and null values, print "???" instead of their value.
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					
					if (value instanceof String) {
						logDebug(header, "extra(String)      : " + key + "=" + value);
					} else if (value instanceof Integer) {
						logDebug(header, "extra(Integer)     : " + key + "=" + value);
					} else if (value instanceof Boolean) {
						logDebug(header, "extra(Boolean)     : " + key + "=" + value);
					} else if (value instanceof Double) {
						logDebug(header, "extra(Double)      : " + key + "=" + value);
					} else if (value instanceof Long) {
						logDebug(header, "extra(Long)        : " + key + "=" + value);
					} else if (value instanceof Float) {
						logDebug(header, "extra(Float)       : " + key + "=" + value);
					} else if (value instanceof ArrayList<?>) {
						logDebug(header, "extra(ArrayList<?>): " + key + "=" + value);
					} else {
						logDebug(header, "extra(UnknownType) : " + key + "=" + "???");
					}
				}
			} else {
				logDebug(header, "extras : empty");
			}
		} catch (Exception e) {
			logDebug(header, e.getMessage());
		} finally {
			logDebug(header, "=============================================================================================================================");
		}
	}
}
