// Stand-in for the vendor API server (used by the tests and by the README's start command).
// This file: the wire helpers it shares: request parameters, error codes, date-time and number
// formats.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

final class Wire {
    private Wire() { }

    // The codes the stand-in answers (HttpMsg.java has the texts).
    static final int FAILED = 200010200, MISSING = 200010201, BAD_PARAM = 200010202,
            BAD_METHOD = 200010203, TOKEN = 200010208, REFRESH = 200010209, WRONG_PASSWORD = 200010211,
            NO_USER = 200010213, NO_PATH = 200010214, WRONG_CODE = 200010216,
            NO_PROFILE = 200020001, NO_BABY_ID = 200020002, NO_BABY = 200020003,
            NO_RECORD_ID = 200020004, NO_DEVICE_DATETIME = 200020005, NO_DATA = 200020007,
            NO_PATTERN = 200020008, LAST_BABY = 200020009, NO_DEVICE = 200020011,
            PHONE_REGISTERED = 200020012, NO_CODE_ID = 200020014, CODE_USED = 200020015,
            PHONE_MISMATCH = 200020016, CODE_EXPIRED = 200020017, PHONE_NOT_REGISTERED = 200020019,
            NO_AUTH_INFO = 200020020, OLD_PASSWORD = 200020021, NO_DEVICE_TYPE = 200020024;

    /** Ends a call with a non-zero code in the envelope. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code) {
            super("code " + code, null, false, false);
            this.code = code;
        }
    }

    /** One call's parameters (query string and form body merged) and, for "A" calls, its user. */
    static final class Params {
        final Map<String, String> map;
        Store.Account user;

        Params(Map<String, String> map) {
            this.map = map;
        }

        boolean has(String key) {
            String v = map.get(key);
            return v != null && !v.trim().isEmpty();
        }

        /** The raw value, or null when absent. */
        String opt(String key) {
            return map.get(key);
        }

        /** The value; absent or empty answers 200010201. */
        String req(String key) {
            if (!has(key)) throw new ApiError(MISSING);
            return map.get(key);
        }

        Integer integer(String key) {
            if (!has(key)) return null;
            try {
                return Integer.valueOf(map.get(key).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(BAD_PARAM);
            }
        }

        int integer(String key, int fallback) {
            Integer v = integer(key);
            return v == null ? fallback : v;
        }
    }

    // ---- date-times: yyyy-MM-dd'T'HH:mm:ssXXX, whole seconds -------------------------------

    static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    private static final DateTimeFormatter OFFSET_NO_COLON = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");
    private static final DateTimeFormatter LOCAL_MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static OffsetDateTime now() {
        return OffsetDateTime.now(ZoneId.systemDefault()).truncatedTo(ChronoUnit.SECONDS);
    }

    static OffsetDateTime now(ZoneOffset offset) {
        return OffsetDateTime.now(offset).truncatedTo(ChronoUnit.SECONDS);
    }

    static String fmt(OffsetDateTime t) {
        return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).format(OUT);
    }

    /** Reads what the app sends (+08:00, Z, +0800; a bare date is the start of that day). */
    static OffsetDateTime parseTime(String s) {
        String v = s.trim();
        try {
            return OffsetDateTime.parse(v);
        } catch (RuntimeException ignored) { }
        try {
            return OffsetDateTime.parse(v, OFFSET_NO_COLON);
        } catch (RuntimeException ignored) { }
        try {
            return LocalDateTime.parse(v, LOCAL_MINUTES).atZone(ZoneId.systemDefault()).toOffsetDateTime();
        } catch (RuntimeException ignored) { }
        if (v.length() != 10) throw new ApiError(BAD_PARAM);
        return parseDate(v).atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime();
    }

    /** yyyy-MM-dd, or the date part of a date-time. */
    static LocalDate parseDate(String s) {
        String v = s.trim();
        try {
            return LocalDate.parse(v.length() > 10 ? v.substring(0, 10) : v);
        } catch (RuntimeException e) {
            throw new ApiError(BAD_PARAM);
        }
    }

    // ---- numbers: 300 not 300.0 -----------------------------------------------------------

    static JsonPrimitive num(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) return new JsonPrimitive((long) d);
        return num(new BigDecimal(d).setScale(2, RoundingMode.HALF_UP));
    }

    static JsonPrimitive num(BigDecimal b) {
        BigDecimal s = b.stripTrailingZeros();
        if (s.scale() <= 0) return new JsonPrimitive(s.longValueExact());
        return new JsonPrimitive(s);
    }

    // ---- building and reading JSON --------------------------------------------------------------

    /** An object from key, value pairs (text, number, boolean, JsonElement or null). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray arr(Iterable<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        for (JsonElement e : items) a.add(e);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Integer integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    static double dbl(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static OffsetDateTime time(JsonObject o, String key) {
        String s = str(o, key);
        return s == null || s.isEmpty() ? null : parseTime(s);
    }

    /**
     * Copies the posted keys named by spec ("name:type") into o, converted; keys not posted stay
     * as they are (so an update changes only what it sends). Types: s text, i int, n number sent
     * as text (out as a JSON number; empty = 0), t date-time, D date (yyyy-MM-dd).
     */
    static void copy(Params p, JsonObject o, String... spec) {
        for (String f : spec) {
            String key = f.substring(0, f.indexOf(':'));
            char type = f.charAt(f.length() - 1);
            String v = p.opt(key);
            if (v == null) continue;
            if (type == 's') {
                o.addProperty(key, v);
                continue;
            }
            v = v.trim();
            if (v.isEmpty() || v.equals("null")) {
                o.add(key, type == 'n' ? new JsonPrimitive(0) : JsonNull.INSTANCE);
                continue;
            }
            try {
                switch (type) {
                    case 'i': o.addProperty(key, Integer.parseInt(v)); break;
                    case 'n': o.add(key, num(new BigDecimal(v))); break;
                    case 't': o.addProperty(key, fmt(parseTime(v))); break;
                    case 'D': o.addProperty(key, parseDate(v).toString()); break;
                    default: throw new IllegalStateException(f);
                }
            } catch (ApiError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new ApiError(BAD_PARAM);
            }
        }
    }
}
