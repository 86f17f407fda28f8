// Stand-in for the vendor API server (used by the tests and by the README's start command).
// This file: its in-memory state and the work of the account, token, SMS, profile, baby, device,
// pattern, notification, article and update-check endpoints.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static stubs.api.Wire.*;

final class Store {
    /** Lifetimes: access token 2 h, refresh token 30 days, SMS code 10 min. */
    static final long ACCESS_TTL_MS = 2 * 3600_000L, REFRESH_TTL_MS = 30 * 86400_000L, SMS_TTL_MS = 10 * 60_000L;
    static final String SINGLE = "BPS-PIGEON", DOUBLE = "BPD-PIGEON";

    /** One user: credentials, profile and everything the user stored. */
    static final class Account {
        final String id;
        String loginId, password, wechatCode, loginDeviceId, profileUpdatedAt;
        boolean profileSet;
        Integer age;
        String country = "cn";
        int weightUnit, heightUnit, quantityUnit, storedMilkCount;
        final Map<String, JsonObject> babies = new LinkedHashMap<>();
        final Map<String, JsonObject> devices = new LinkedHashMap<>();
        final Map<String, JsonObject> notifications = new LinkedHashMap<>();
        final Map<String, Records.Rec> records = new LinkedHashMap<>();

        Account(String id) {
            this.id = id;
        }
    }

    /** An access or refresh token of one login session. */
    private static final class Token {
        String userId, session;
        long expiresAt;
    }

    private static final class SmsCode {
        String phone, code;
        int type;
        long expiresAt;
        boolean verified, used;
    }

    final SecureRandom random = new SecureRandom();
    final Records records = new Records(this);
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, String> lastSms = new HashMap<>(), issuedDeviceCodes = new HashMap<>();
    private JsonObject latestVersion;
    private long lastId = 1000;

    Store() {
        setLatestVersion(27, "2.0.7", 1, "", "");
    }

    String newId() {
        return Long.toString(++lastId);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static OffsetDateTime at(long millis) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault());
    }

    // ---- accounts and tokens ------------------------------------------------------------------

    Account account(String loginId) {
        for (Account a : accounts.values()) {
            if (a.loginId != null && a.loginId.equalsIgnoreCase(loginId.trim())) return a;
        }
        return null;
    }

    Account requireAccount(String loginId) {
        Account a = account(loginId);
        if (a == null) throw new IllegalArgumentException("no account " + loginId);
        return a;
    }

    /** A phone or e-mail account; passwords are kept and compared trimmed. */
    Account addAccount(String loginId, String password) {
        if (account(loginId) != null) throw new ApiError(PHONE_REGISTERED);
        Account a = new Account(newId());
        a.loginId = loginId.trim();
        a.password = password.trim();
        accounts.put(a.id, a);
        return a;
    }

    /** The user of an access token; unknown or expired answers 200010208. */
    Account authenticate(String accessToken) {
        Token t = accessTokens.get(accessToken);
        if (t == null || t.expiresAt <= System.currentTimeMillis() || !accounts.containsKey(t.userId)) {
            throw new ApiError(TOKEN);
        }
        return accounts.get(t.userId);
    }

    private String token(Map<String, Token> into, Account a, String session, long expiresAt) {
        Token t = new Token();
        t.userId = a.id;
        t.session = session;
        t.expiresAt = expiresAt;
        String value = randomHex(24);
        into.put(value, t);
        return value;
    }

    private JsonObject issueTokens(Account a, String session) {
        long now = System.currentTimeMillis();
        return obj("token", token(accessTokens, a, session, now + ACCESS_TTL_MS),
                "refreshToken", token(refreshTokens, a, session, now + REFRESH_TTL_MS),
                "expiryTime", fmt(at(now + ACCESS_TTL_MS)), "refreshExpiryTime", fmt(at(now + REFRESH_TTL_MS)));
    }

    /** Drops the tokens of a session, or all of a user's (session null). */
    private void dropTokens(String userId, String session) {
        for (Map<String, Token> m : Arrays.asList(accessTokens, refreshTokens)) {
            m.values().removeIf(t -> t.userId.equals(userId) && (session == null || t.session.equals(session)));
        }
    }

    void expireTokens(boolean refresh) {
        for (Token t : (refresh ? refreshTokens : accessTokens).values()) t.expiresAt = System.currentTimeMillis() - 1;
    }

    /** login/in: phone or e-mail + password, or a WeChat / external sign-in code alone. */
    JsonElement login(Params p) {
        Account a = null;
        if (p.has("loginId")) {
            a = account(p.req("loginId"));
            String password = p.req("password").trim();
            if (a == null) throw new ApiError(NO_USER);
            if (a.password == null || !a.password.equals(password)) throw new ApiError(WRONG_PASSWORD);
        } else {
            String code = p.req("code").trim();
            for (Account x : accounts.values()) if (code.equals(x.wechatCode)) a = x;
            if (a == null) {
                a = new Account(newId());
                a.wechatCode = code;
                accounts.put(a.id, a);
            }
        }
        a.loginDeviceId = p.opt("deviceId");
        return issueTokens(a, randomHex(8));
    }

    /** login/refresh: a new token pair; earlier tokens stay valid until their own expiry. */
    JsonElement refresh(Params p) {
        Token t = refreshTokens.get(p.req("refreshToken"));
        if (t == null || t.expiresAt <= System.currentTimeMillis() || !accounts.containsKey(t.userId)) {
            throw new ApiError(REFRESH);
        }
        return issueTokens(accounts.get(t.userId), t.session);
    }

    /** login/out: ends the session of that refresh token (an unknown one is already ended). */
    JsonElement logout(Params p) {
        Token t = refreshTokens.get(p.req("refreshToken"));
        if (t != null) dropTokens(t.userId, t.session);
        return null;
    }

    /** account/register (JSON body): e-mail sign-up. */
    JsonElement register(Params p) {
        p.req("app_id");
        addAccount(p.req("login_id"), p.req("password"));
        return null;
    }

    /** account/auth: password change. */
    JsonElement changePassword(Params p) {
        String old = p.req("oldPassword").trim(), password = p.req("password").trim();
        if (p.user.password == null) throw new ApiError(NO_AUTH_INFO);
        if (!p.user.password.equals(old)) throw new ApiError(OLD_PASSWORD);
        p.user.password = password;
        return null;
    }

    /** clife/auth: a token pair for the partner service, tied to this user. */
    JsonElement clifeAuth(Params p) {
        Account a = p.user;
        return obj("expiresIn", ACCESS_TTL_MS / 1000,
                "phone", a.loginId != null && a.loginId.indexOf('@') < 0 ? a.loginId : null,
                "openId", "open-" + a.id, "accessToken", randomHex(16),
                "account", a.loginId != null ? a.loginId : a.id, "refreshToken", randomHex(16));
    }

    // ---- SMS ----------------------------------------------------------------------------------

    String lastSmsCode(String phone) {
        return lastSms.get(phone);
    }

    /** sms/requestSecurityCode: type 1 register (phone must be new), 2 reset (phone must exist). */
    JsonElement requestSecurityCode(Params p) {
        String phone = p.req("phoneNumber").trim();
        int type = p.integer("type", -1);
        if (type != 1 && type != 2) throw new ApiError(type == -1 ? MISSING : BAD_PARAM);
        if (!phone.matches("\\+?[0-9]{5,15}")) throw new ApiError(BAD_PARAM);
        if (type == 1 && account(phone) != null) throw new ApiError(PHONE_REGISTERED);
        if (type == 2 && account(phone) == null) throw new ApiError(PHONE_NOT_REGISTERED);
        SmsCode c = new SmsCode();
        c.phone = phone;
        c.code = String.format(Locale.US, "%06d", random.nextInt(1_000_000));
        c.type = type;
        c.expiresAt = System.currentTimeMillis() + SMS_TTL_MS;
        String id = randomHex(12);
        smsCodes.put(id, c);
        lastSms.put(phone, c.code);
        System.out.println("SMS to " + phone + ": " + c.code);
        return obj("securityCodeId", id, "expiryTime", fmt(at(c.expiresAt)));
    }

    /** sms/testSecurityCode: phone + id + code; a match marks the id verified. */
    JsonElement testSecurityCode(Params p) {
        SmsCode c = smsCodes.get(p.req("securityCodeId"));
        if (c == null) throw new ApiError(NO_CODE_ID);
        if (c.used) throw new ApiError(CODE_USED);
        if (!c.phone.equals(p.req("phoneNumber").trim())) throw new ApiError(PHONE_MISMATCH);
        if (c.expiresAt <= System.currentTimeMillis()) throw new ApiError(CODE_EXPIRED);
        if (!c.code.equals(p.req("securityCode").trim())) throw new ApiError(WRONG_CODE);
        c.verified = true;
        return null;
    }

    /** A verified, unused code id of the given type (1 register, 2 reset). */
    private SmsCode verifiedCode(Params p, int type) {
        SmsCode c = smsCodes.get(p.req("securityCodeId"));
        if (c == null || c.type != type) throw new ApiError(NO_CODE_ID);
        if (c.used) throw new ApiError(CODE_USED);
        if (!c.verified) throw new ApiError(WRONG_CODE);
        return c;
    }

    /** sms/register: the account for the phone the code id was sent to. */
    JsonElement smsRegister(Params p) {
        SmsCode c = verifiedCode(p, 1);
        addAccount(c.phone, p.req("password"));
        c.used = true;
        return null;
    }

    /** sms/resetPassword: a new password for the phone the code id was sent to. */
    JsonElement smsResetPassword(Params p) {
        SmsCode c = verifiedCode(p, 2);
        String password = p.req("password").trim();
        Account a = account(c.phone);
        if (a == null) throw new ApiError(PHONE_NOT_REGISTERED);
        a.password = password;
        c.used = true;
        return null;
    }

    // ---- profile ------------------------------------------------------------------------------

    /** getItem: 200020001 until the first updateRecord. */
    JsonElement getProfile(Params p) {
        Account a = p.user;
        if (!a.profileSet) throw new ApiError(NO_PROFILE);
        return obj("id", a.id, "age", a.age, "country", a.country, "loginId", a.loginId,
                "showLoginId", a.loginId != null, "loginIdEditable", a.password != null,
                "weightUnit", a.weightUnit, "heightUnit", a.heightUnit, "quantityUnit", a.quantityUnit,
                "updatedAt", a.profileUpdatedAt);
    }

    JsonElement updateProfile(Params p) {
        Account a = p.user;
        Integer age = p.integer("age");
        int w = unit(p, "weightUnit", a.weightUnit), h = unit(p, "heightUnit", a.heightUnit);
        int q = unit(p, "quantityUnit", a.quantityUnit);
        if (age != null) a.age = age;
        if (p.has("country")) a.country = p.opt("country").trim();
        a.weightUnit = w;
        a.heightUnit = h;
        a.quantityUnit = q;
        a.profileSet = true;
        a.profileUpdatedAt = fmt(now());
        return null;
    }

    private static int unit(Params p, String key, int current) {
        int v = p.integer(key, current);
        if (v != 0 && v != 1) throw new ApiError(BAD_PARAM);
        return v;
    }

    /** deleteRecord: the typed phone must be the account's login id; removes the account and its data. */
    JsonElement deleteAccount(Params p) {
        Account a = p.user;
        if (a.loginId != null && !a.loginId.equals(p.req("phone").trim())) throw new ApiError(PHONE_MISMATCH);
        accounts.remove(a.id);
        dropTokens(a.id, null);
        return null;
    }

    // ---- babies -------------------------------------------------------------------------------

    JsonObject baby(Account a, Params p) {
        if (!p.has("babyId")) throw new ApiError(NO_BABY_ID);
        JsonObject b = a.babies.get(p.opt("babyId").trim());
        if (b == null) throw new ApiError(NO_BABY);
        return b;
    }

    /** getList: the stored babies, with units from the profile. */
    JsonElement getBabies(Params p) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : p.user.babies.values()) {
            JsonObject o = b.deepCopy();
            o.addProperty("heightUnit", p.user.heightUnit);
            o.addProperty("weightUnit", p.user.weightUnit);
            list.add(o);
        }
        return obj("babies", arr(list));
    }

    /** babies/save: babiesId present = update that baby, else create one and answer {id}. */
    JsonElement saveBaby(Params p) {
        Account a = p.user;
        boolean create = !p.has("babiesId");
        JsonObject b = create ? obj("id", newId(), "gender", 2, "height", 0, "weight", 0)
                : a.babies.get(p.opt("babiesId").trim());
        if (b == null) throw new ApiError(NO_BABY);
        b = b.deepCopy();
        copy(p, b, "nickname:s", "gender:i", "dateOfBirth:D", "birthday:D", "estimatedBirthday:t",
                "birthOrder:i", "birthWeeks:i", "height:n", "weight:n");
        Integer gender = integer(b, "gender");
        if (gender == null || gender < 0 || gender > 2) throw new ApiError(BAD_PARAM);
        b.addProperty("updatedAt", fmt(now()));
        a.babies.put(str(b, "id"), b);
        return create ? obj("id", str(b, "id")) : null;
    }

    JsonElement deleteBaby(Params p) {
        Account a = p.user;
        String id = p.req("id").trim();
        if (!a.babies.containsKey(id)) throw new ApiError(NO_BABY);
        if (a.babies.size() == 1) throw new ApiError(LAST_BABY);
        a.babies.remove(id);
        a.records.values().removeIf(r -> id.equals(r.babyId));
        return null;
    }

    /** The baby's birthday (birthday, else dateOfBirth), or null. */
    static LocalDate birthday(JsonObject b) {
        String s = str(b, "birthday");
        if (s == null || s.isEmpty()) s = str(b, "dateOfBirth");
        return s == null || s.isEmpty() ? null : parseDate(s);
    }

    // ---- devices and patterns -----------------------------------------------------------------

    /** devices/register: a fresh 16-hex code (not the factory FFFF...), remembered with its type. */
    JsonElement registerDevice(Params p) {
        String type = p.req("deviceType").trim();
        if (type.equalsIgnoreCase(SINGLE)) type = SINGLE;
        else if (type.equalsIgnoreCase(DOUBLE)) type = DOUBLE;
        else throw new ApiError(NO_DEVICE_TYPE);
        String code;
        do {
            code = randomHex(8).toUpperCase(Locale.US);
        } while (code.equals("FFFFFFFFFFFFFFFF") || issuedDeviceCodes.containsKey(code));
        issuedDeviceCodes.put(code, type);
        return obj("deviceCode", code);
    }

    /** devices/bind: a device record for the code (any case); binding it again answers the same id. */
    JsonElement bindDevice(Params p) {
        String code = p.req("deviceCode").trim();
        if (!code.matches("[0-9A-Fa-f]{16}")) throw new ApiError(BAD_PARAM);
        return obj("id", bind(p.user, code, null));
    }

    /** Binds a code as posted; type: given, else the one it was registered with, else single pump. */
    String bind(Account a, String code, String type) {
        for (JsonObject d : a.devices.values()) {
            if (str(d, "deviceCode").equalsIgnoreCase(code)) return str(d, "id");
        }
        if (type == null) type = issuedDeviceCodes.get(code.toUpperCase(Locale.US));
        String id = newId(), now = fmt(now());
        a.devices.put(id, obj("id", id, "deviceCode", code, "deviceType", type != null ? type : SINGLE,
                "pumpingPatternId", null, "registeredAt", now, "updatedAt", now));
        return id;
    }

    private JsonObject device(Params p, String key) {
        JsonObject d = p.user.devices.get(p.req(key).trim());
        if (d == null) throw new ApiError(NO_DEVICE);
        return d;
    }

    JsonElement getDevices(Params p) {
        return obj("devices", arr(p.user.devices.values()), "count", p.user.devices.size());
    }

    /** devices/update: stores pumpingPatternId. */
    JsonElement updateDevice(Params p) {
        JsonObject d = device(p, "id");
        if (p.has("pumpingPatternId")) {
            String pattern = p.opt("pumpingPatternId").trim();
            if (Patterns.get(pattern) == null) throw new ApiError(NO_PATTERN);
            d.addProperty("pumpingPatternId", pattern);
        }
        d.addProperty("updatedAt", fmt(now()));
        return null;
    }

    JsonElement deleteDevice(Params p) {
        p.user.devices.remove(str(device(p, "id"), "id"));
        return null;
    }

    /** patterns/getList: the catalogue, selected = the device's pumpingPatternId. */
    JsonElement getPatterns(Params p) {
        String selected = str(device(p, "deviceId"), "pumpingPatternId");
        List<JsonObject> list = new ArrayList<>();
        for (String[] t : Patterns.TEXT) list.add(Patterns.summary(t[0], t[0].equals(selected)));
        return obj("patterns", arr(list), "count", list.size());
    }

    JsonElement getPattern(Params p) {
        String selected = str(device(p, "deviceId"), "pumpingPatternId");
        String id = p.req("id").trim();
        if (Patterns.get(id) == null) throw new ApiError(NO_PATTERN);
        return Patterns.data(id, id.equals(selected));
    }

    // ---- notifications (alarms) -----------------------------------------------------------------

    /** save: time HH:mm; timingType 1 = at that time of day, 2 = every HH:mm from localDatetime. */
    JsonElement saveNotification(Params p) {
        String time = p.req("time").trim();
        if (!time.matches("\\d{1,2}:\\d{2}")) throw new ApiError(BAD_PARAM);
        int timing = p.integer("timingType", -1), event = p.integer("eventType", -1);
        if (timing == -1 || event == -1) throw new ApiError(MISSING);
        if (timing != 1 && timing != 2) throw new ApiError(BAD_PARAM);
        String id = newId();
        p.user.notifications.put(id, obj("id", id, "time", time, "timingType", timing, "eventType", event,
                "repeatFlag", "true".equalsIgnoreCase(p.opt("repeatFlag")), "localDatetime", fmt(clientNow(p))));
        return obj("id", id);
    }

    JsonElement deleteNotification(Params p) {
        if (p.user.notifications.remove(p.req("id").trim()) == null) throw new ApiError(NO_DATA);
        return null;
    }

    private static OffsetDateTime clientNow(Params p) {
        return p.has("localDatetime") ? parseTime(p.opt("localDatetime")) : now();
    }

    /** getList: every alarm with its next fire time (a spent one-off alarm keeps its only one). */
    JsonElement getNotifications(Params p) {
        OffsetDateTime now = clientNow(p);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject n : p.user.notifications.values()) {
            List<OffsetDateTime> next = fireTimes(n, now, null, 1);
            if (next.isEmpty()) next = fireTimes(n, null, null, 1);
            JsonObject o = n.deepCopy();
            o.addProperty("nextScheduledTime", fmt(next.isEmpty() ? time(n, "localDatetime") : next.get(0)));
            rows.add(o);
        }
        rows.sort(Comparator.comparing(o -> time(o, "nextScheduledTime")));
        return obj("notifications", arr(rows));
    }

    /** scheduled: every fire time in the 24 hours after the client's now, soonest first. */
    JsonElement getScheduledNotifications(Params p) {
        OffsetDateTime now = clientNow(p);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject n : p.user.notifications.values()) {
            for (OffsetDateTime t : fireTimes(n, now, now.plusHours(24), 200)) {
                JsonObject o = n.deepCopy();
                String at = fmt(t.withOffsetSameInstant(now.getOffset()));
                o.addProperty("localDatetime", at);
                o.addProperty("nextScheduledTime", at);
                rows.add(o);
            }
        }
        rows.sort(Comparator.comparing(o -> time(o, "localDatetime")));
        return obj("notifications", arr(rows));
    }

    /**
     * Fire times of an alarm after `from` (null: from its creation) up to `to` (null: no limit),
     * at most max. TIME: the first HH:mm after creation, then daily if repeating. INTERVAL: the
     * creation time + k * HH:mm (k >= 1), only k = 1 if not repeating.
     */
    static List<OffsetDateTime> fireTimes(JsonObject n, OffsetDateTime from, OffsetDateTime to, int max) {
        OffsetDateTime saved = time(n, "localDatetime");
        String[] hm = str(n, "time").split(":");
        int h = Integer.parseInt(hm[0]), m = Integer.parseInt(hm[1]);
        long step;
        OffsetDateTime t;
        List<OffsetDateTime> out = new ArrayList<>();
        if (integer(n, "timingType") == 1) {
            step = 24 * 60;
            t = saved.with(LocalTime.of(h % 24, m % 60));
            if (!t.isAfter(saved)) t = t.plusDays(1);
        } else {
            step = h * 60L + m;
            if (step <= 0) return out;
            t = saved.plusMinutes(step);
        }
        if (!n.get("repeatFlag").getAsBoolean()) {
            if ((from == null || t.isAfter(from)) && (to == null || !t.isAfter(to))) out.add(t);
            return out;
        }
        if (from != null && !t.isAfter(from)) {
            t = t.plusMinutes(Duration.between(t, from).toMinutes() / step * step);
            while (!t.isAfter(from)) t = t.plusMinutes(step);
        }
        for (; out.size() < max && (to == null || !t.isAfter(to)); t = t.plusMinutes(step)) out.add(t);
        return out;
    }

    // ---- top screen, articles, update check ---------------------------------------------------------

    /** account/notifications/get: what the top screen shows. */
    JsonElement topNotification(Params p) {
        Account a = p.user;
        OffsetDateTime now = now();
        Set<String> types = new LinkedHashSet<>();
        for (JsonObject d : a.devices.values()) types.add(str(d, "deviceType"));
        JsonArray deviceTypes = new JsonArray();
        for (String t : types) deviceTypes.add(t);
        OffsetDateTime seen = optionalTime(p, "columnLastModifiedAt");
        int fresh = 0;
        for (JsonObject art : Articles.all()) if (seen == null || time(art, "lastModifiedAt").isAfter(seen)) fresh++;

        JsonArray messages = new JsonArray(), messages2 = new JsonArray();
        List<JsonObject> babies = new ArrayList<>();
        LocalDate today = now.toLocalDate();
        for (JsonObject b : a.babies.values()) {
            LocalDate born = birthday(b);
            String id = str(b, "id");
            if (born != null && born.getMonth() == today.getMonth() && born.getDayOfMonth() == today.getDayOfMonth()
                    && born.isBefore(today)) {
                int years = today.getYear() - born.getYear();
                message(messages, messages2, 2, "Happy birthday! " + str(b, "nickname") + " is " + years
                        + (years == 1 ? " year" : " years") + " old today.");
            }
            babies.add(obj("id", id, "nickname", str(b, "nickname"), "birthday", born == null ? null : born.toString(),
                    "latestWeight", records.latest(a, Records.GROWTH, id, "weight"),
                    "latestHeight", records.latest(a, Records.GROWTH, id, "height"),
                    "latestPumping", records.latest(a, Records.PUMPING, null, null),
                    "latestBreastFeeding", records.latest(a, Records.BREAST, id, null),
                    "latestBottleFeeding", records.latest(a, Records.BOTTLE, id, null)));
        }
        int overdue = records.overdueMilk(a, now);
        if (overdue > 0) {
            message(messages, messages2, 1, overdue + (overdue == 1 ? " stored milk is" : " stored milks are")
                    + " past the use-by alert.");
        }
        return obj("lastCheckedAt", fmt(now), "deviceTypes", deviceTypes, "newArticles", fresh,
                "messages", messages, "messages2", messages2, "babies", arr(babies));
    }

    private static void message(JsonArray messages, JsonArray messages2, int icon, String text) {
        messages.add(text);
        messages2.add(obj("icon", icon, "text", text));
    }

    private static OffsetDateTime optionalTime(Params p, String key) {
        try {
            return p.has(key) ? parseTime(p.opt(key)) : null;
        } catch (ApiError e) {
            return null;
        }
    }

    /** articles/getList: newest first; newFlag = changed after the lastModifiedAt the app sent. */
    JsonElement getArticles(Params p) {
        OffsetDateTime seen = optionalTime(p, "lastModifiedAt");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject art : Records.page(Articles.all(), p)) {
            art.addProperty("newFlag", seen == null || time(art, "lastModifiedAt").isAfter(seen));
            list.add(art);
        }
        return obj("list", arr(list));
    }

    void setLatestVersion(int mainVersion, String externalVersion, int status, String url, String releaseNote) {
        latestVersion = obj("mainVersion", mainVersion, "externalVersion", externalVersion, "status", status,
                "url", url, "releaseNote", releaseNote, "appPackage", "com.beldanix.app.swtch",
                "appName", "Baby Care", "fileMd5", null);
    }

    /** api.clife.cn upgrade/get: the latest version held. */
    JsonElement appUpdate(Params p) {
        JsonObject v = latestVersion.deepCopy();
        v.addProperty("appSign", p.has("appSign") ? p.opt("appSign") : "com.beldanix.app.swtch.cn");
        return v;
    }

    // ---- the server's fixed catalogues ------------------------------------------------------------

    /** Three pumping patterns (server-side catalogue data). */
    static final class Patterns {
        static final String[][] TEXT = {
                {"1", "轻柔模式", "Gentle", "やさしいモード", "轻柔吸引，适合刚开始使用。", "Soft, slow suction for getting started.", "はじめての方に、やさしくゆっくり吸引します。"},
                {"2", "节奏模式", "Rhythm", "リズムモード", "快慢交替，促进泌乳。", "Alternating fast and slow cycles to encourage let-down.", "速い吸引とゆっくりした吸引を交互に行います。"},
                {"3", "自然模式", "Natural", "ナチュラルモード", "模拟宝宝吸吮的节奏。", "Follows the rhythm of a baby's sucking.", "赤ちゃんの吸うリズムに近づけます。"},
        };
        static final int[] COLORS = {0xF48FB1, 0x81D4FA, 0xA5D6A7};

        static String[] get(String id) {
            for (String[] t : TEXT) if (t[0].equals(id)) return t;
            return null;
        }

        static JsonObject summary(String id, boolean selected) {
            String[] t = get(id);
            return obj("id", t[0], "titleCn", t[1], "titleEn", t[2], "titleJa", t[3],
                    "descriptionCn", t[4], "descriptionEn", t[5], "descriptionJa", t[6], "selected", selected);
        }

        /**
         * The pump's program: 4 motor parameter sets of 10 values (bytes at 0-2 and 5-7, 16-bit
         * values at 3, 4, 8, 9), and 5 steps (seq_no 1-5; 7 for pattern 3) for each level 1-6 naming
         * a parameter set, a cycle count and a pause, so a level fills one 5-step pattern frame (two
         * frames, the second part-filled, for pattern 3).
         */
        static JsonObject data(String id, boolean selected) {
            int k = Integer.parseInt(id);
            List<JsonObject> params = new ArrayList<>(), levels = new ArrayList<>();
            for (int j = 1; j <= 4; j++) {
                JsonArray values = new JsonArray();
                for (int x : new int[]{20 + 10 * j, 30 + 5 * k, 2, 400 + 100 * j, 600 + 50 * k, 10 + j, 5 * k, 1,
                        800 + 100 * j, 300 + 20 * k}) {
                    values.add(x);
                }
                params.add(obj("id", j, "params", values));
            }
            for (int level = 1; level <= 6; level++) {
                for (int seq = 1; seq <= (k == 3 ? 7 : 5); seq++) {
                    levels.add(obj("parameter_id", (seq + k + level) % 4 + 1, "seq_no", seq, "level", level,
                            "cycle", 2 + (seq * k + level) % 5, "pause", seq == 5 ? k : 0));
                }
            }
            JsonObject o = summary(id, selected);
            o.add("customParameters", arr(params));
            o.add("customLevels", arr(levels));
            return o;
        }
    }

    /** Three column articles (server-side catalogue data). */
    static final class Articles {
        private static final String[][] ROWS = {
                {"1", "Getting started with pumping", "When and how often to pump in the first weeks.", "2024-03-01T10:00:00+08:00"},
                {"2", "Storing breast milk safely", "Fridge, freezer and deep freezer: how long milk keeps.", "2024-04-12T09:30:00+08:00"},
                {"3", "Growth in the first year", "What the growth curve shows and when to ask a doctor.", "2024-05-20T15:00:00+08:00"},
        };
        static final int[] COLORS = {0xFFCC80, 0x90CAF9, 0xCE93D8};

        /** Fresh copies, newest first. */
        static List<JsonObject> all() {
            List<JsonObject> list = new ArrayList<>();
            for (String[] r : ROWS) {
                list.add(obj("id", r[0], "url", "https://app.example/column/" + r[0] + ".html", "title", r[1],
                        "description", r[2], "thumbnail", "https://app.example/v4/app/api/articles/image?id=" + r[0],
                        "lastModifiedAt", r[3]));
            }
            list.sort(Comparator.comparing((JsonObject o) -> time(o, "lastModifiedAt")).reversed());
            return list;
        }

        static boolean exists(String id) {
            for (String[] r : ROWS) if (r[0].equals(id)) return true;
            return false;
        }
    }
}
