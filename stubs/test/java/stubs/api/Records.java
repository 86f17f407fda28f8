// Stand-in for the vendor API server (used by the tests and by the README's start command).
// This file: the breast-feeding, bottle-feeding, growth and pumping records, and the graphs
// computed from them.
package stubs.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static stubs.api.Wire.*;

final class Records {
    static final String BREAST = "breastFeeding", BOTTLE = "bottleFeeding", GROWTH = "growth", PUMPING = "pumping";
    static final String[] KINDS = {BREAST, BOTTLE, GROWTH, PUMPING};

    /** What each kind stores from a create or update form (Wire.copy types). */
    private static final Map<String, String[]> FIELDS = new HashMap<>();

    static {
        FIELDS.put(BREAST, new String[]{"durationSecLeft:n", "durationSecRight:n", "note:s", "datetime:t",
                "createdDatetimeOnDevice:t"});
        FIELDS.put(BOTTLE, new String[]{"feedingType:i", "note:s", "datetime:t", "durationSec:i", "quantity:n",
                "quantityUnit:i", "createdDatetimeOnDevice:t"});
        FIELDS.put(GROWTH, new String[]{"datetime:t", "height:n", "heightUnit:i", "weight:n", "weightUnit:i", "note:s",
                "imageFileName:s", "createdDatetimeOnDevice:t"});
        FIELDS.put(PUMPING, new String[]{"datetime:t", "location:i", "durationSec:i", "quantityLeft:n", "quantityRight:n",
                "quantityUnit:i", "preservationType:i", "preservationStatus:i", "healthCondition:i", "purpose:i", "note:s",
                "deviceStrength:i", "deviceMode:i", "createdDatetimeOnDevice:t"});
    }

    /** One stored record; pumping records belong to the user (babyId null). */
    static final class Rec {
        final String id, kind, babyId;
        JsonObject o;
        boolean deleted;

        Rec(String id, String kind, String babyId, JsonObject o) {
            this.id = id;
            this.kind = kind;
            this.babyId = babyId;
            this.o = o;
        }

        OffsetDateTime when() {
            return time(o, "datetime");
        }
    }

    private static final Comparator<Rec> NEWEST_FIRST = (x, y) -> y.when().toInstant().compareTo(x.when().toInstant());

    private final Store store;

    Records(Store store) {
        this.store = store;
    }

    // ---- create, read, update, delete ----------------------------------------------------------

    private String babyId(String kind, Params p) {
        return kind.equals(PUMPING) ? null : str(store.baby(p.user, p), "id");
    }

    private Rec find(String kind, Params p) {
        String babyId = babyId(kind, p);
        if (!p.has("id")) throw new ApiError(NO_RECORD_ID);
        Rec r = p.user.records.get(p.opt("id").trim());
        if (r == null || r.deleted || !r.kind.equals(kind) || !Objects.equals(r.babyId, babyId)) {
            throw new ApiError(NO_DATA);
        }
        return r;
    }

    /** getList: newest first; date (yyyy-MM-dd, "" = all), includeDeleted, preservationStatus, pages. */
    JsonElement getList(String kind, Params p) {
        String babyId = babyId(kind, p);
        boolean withDeleted = "true".equalsIgnoreCase(String.valueOf(p.opt("includeDeleted")).trim());
        LocalDate day = p.has("date") ? parseDate(p.opt("date")) : null;
        Integer status = kind.equals(PUMPING) ? p.integer("preservationStatus") : null;
        List<Rec> rows = new ArrayList<>();
        for (Rec r : p.user.records.values()) {
            if (!r.kind.equals(kind) || !Objects.equals(r.babyId, babyId) || (r.deleted && !withDeleted)) continue;
            if (day != null && !r.when().toLocalDate().equals(day)) continue;
            if (status != null && !status.equals(integer(r.o, "preservationStatus"))) continue;
            rows.add(r);
        }
        rows.sort(NEWEST_FIRST);
        List<JsonObject> list = new ArrayList<>();
        for (Rec r : page(rows, p)) list.add(json(p.user, r));
        return obj("list", arr(list));
    }

    /** pageRows rows from row pageIndex on: the app sends its Pagination.offset as pageIndex. */
    static <T> List<T> page(List<T> rows, Params p) {
        int size = p.integer("pageRows", 200);
        if (size <= 0) size = 200;
        long from = Math.max(0, p.integer("pageIndex", 0));
        if (from >= rows.size()) return new ArrayList<>();
        return new ArrayList<>(rows.subList((int) from, (int) Math.min(rows.size(), from + size)));
    }

    JsonElement getItem(String kind, Params p) {
        return json(p.user, find(kind, p));
    }

    JsonElement create(String kind, Params p) {
        Store.Account a = p.user;
        String babyId = babyId(kind, p);
        if (!p.has("datetime")) throw new ApiError(MISSING);
        if (!p.has("createdDatetimeOnDevice")) throw new ApiError(NO_DEVICE_DATETIME);
        String id = p.has("id") && !a.records.containsKey(p.opt("id").trim()) ? p.opt("id").trim() : store.newId();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        if (babyId != null) o.addProperty("babyId", babyId);
        for (String f : FIELDS.get(kind)) if (f.endsWith(":n")) o.addProperty(f.substring(0, f.length() - 2), 0);
        if (kind.equals(GROWTH)) {
            o.addProperty("heightUnit", a.heightUnit);
            o.addProperty("weightUnit", a.weightUnit);
        } else if (!kind.equals(BREAST)) {
            o.addProperty("quantityUnit", a.quantityUnit);
        }
        copy(p, o, FIELDS.get(kind));
        if (kind.equals(PUMPING) && p.has("deviceId")) o.addProperty("userDeviceId", p.opt("deviceId").trim());
        Rec r = new Rec(id, kind, babyId, o);
        finish(a, r);
        a.records.put(id, r);
        return obj("id", id);
    }

    JsonElement update(String kind, Params p) {
        Rec r = find(kind, p);
        JsonObject before = r.o;
        r.o = before.deepCopy();
        copy(p, r.o, FIELDS.get(kind));
        try {
            finish(p.user, r);
        } catch (ApiError e) {
            r.o = before;
            throw e;
        }
        return null;
    }

    JsonElement delete(String kind, Params p) {
        Rec r = find(kind, p);
        r.deleted = true;
        r.o.addProperty("updatedAt", fmt(now(r.when().getOffset())));
        return null;
    }

    /** Checks the datetime the app dereferences; updatedAt in the record's own offset. */
    private static void finish(Store.Account a, Rec r) {
        OffsetDateTime when = r.when();
        if (when == null) throw new ApiError(BAD_PARAM);
        r.o.addProperty("updatedAt", fmt(now(when.getOffset())));
        if (r.kind.equals(PUMPING)) preservation(a, r.o, when);
    }

    /**
     * Stored milk (preservationStatus 1, or 2 once discarded) gets a number, sequential per user,
     * and an alert date: the pumping time + 1 day in the fridge (type 2), 14 days in the freezer
     * (type 1), 90 days in the deep freezer (type 3); none for type 0. Not stored: neither.
     */
    private static void preservation(Store.Account a, JsonObject o, OffsetDateTime when) {
        Integer status = integer(o, "preservationStatus");
        if (status == null || status == 0) {
            o.add("preservationNumber", JsonNull.INSTANCE);
            o.add("preservationAlertDate", JsonNull.INSTANCE);
            return;
        }
        if (str(o, "preservationNumber") == null) o.addProperty("preservationNumber", Integer.toString(++a.storedMilkCount));
        Integer type = integer(o, "preservationType");
        int days = type == null ? 0 : type == 2 ? 1 : type == 1 ? 14 : type == 3 ? 90 : 0;
        if (days > 0) o.addProperty("preservationAlertDate", fmt(when.plusDays(days)));
        else o.add("preservationAlertDate", JsonNull.INSTANCE);
    }

    /** A record as the app reads it; growth adds its values in the user's units. */
    private static JsonObject json(Store.Account a, Rec r) {
        JsonObject o = r.o.deepCopy();
        o.addProperty("deleted", r.deleted);
        if (r.kind.equals(GROWTH)) {
            o.add("heightUserUnit", num(convert("height", dbl(o, "height"), integer(o, "heightUnit"), a.heightUnit)));
            o.add("weightUserUnit", num(convert("weight", dbl(o, "weight"), integer(o, "weightUnit"), a.weightUnit)));
        }
        return o;
    }

    /** The newest live record of a kind (of a baby, unless pumping), with field > 0 if given; or null. */
    JsonElement latest(Store.Account a, String kind, String babyId, String positiveField) {
        Rec best = null;
        for (Rec r : a.records.values()) {
            if (r.deleted || !r.kind.equals(kind) || (!kind.equals(PUMPING) && !babyId.equals(r.babyId))) continue;
            if (positiveField != null && dbl(r.o, positiveField) <= 0) continue;
            if (best == null || NEWEST_FIRST.compare(r, best) < 0) best = r;
        }
        return best == null ? JsonNull.INSTANCE : json(a, best);
    }

    /** Stored milk whose alert date has passed. */
    int overdueMilk(Store.Account a, OffsetDateTime now) {
        int n = 0;
        for (Rec r : a.records.values()) {
            if (r.deleted || !r.kind.equals(PUMPING) || !Integer.valueOf(1).equals(integer(r.o, "preservationStatus"))) continue;
            OffsetDateTime alert = time(r.o, "preservationAlertDate");
            if (alert != null && alert.isBefore(now)) n++;
        }
        return n;
    }

    /** Unit changes with the app's own factors (UnitUtils): quantity ml/oz, weight kg/lb, height cm/ft. */
    static double convert(String what, double v, Integer from, int to) {
        if (from == null || from == to) return v;
        switch (what) {
            case "quantity": return to == 1 ? v / 29.5735 : v / 0.033814;
            case "weight": return to == 1 ? v / 0.453592 : v / 2.20462;
            default: return to == 1 ? v / 30.48 : v / 0.0328084;
        }
    }

    // ---- graphs -------------------------------------------------------------------------------

    /** One point of a chart: the days start..end, its sums and the days that had records. */
    private static final class Bucket {
        final int week;
        final LocalDate start, end;
        final double[] sum = new double[2];
        final Set<LocalDate> days = new HashSet<>();

        Bucket(int week, LocalDate start, LocalDate end) {
            this.week = week;
            this.start = start;
            this.end = end;
        }

        double average(int i) {
            return days.isEmpty() ? 0 : sum[i] / days.size();
        }
    }

    /**
     * week (date yyyy-MM-dd): the 7 days from date, one point a day. month (YYYY-M): days 1-7,
     * 8-14, 15-21, 22-28 and 29-end, week 1-5. year (YYYY): one point a month, week = month.
     */
    private static List<Bucket> buckets(Params p) {
        String period = p.req("period").trim(), date = p.req("date").trim();
        List<Bucket> out = new ArrayList<>();
        try {
            if (period.equals("week")) {
                LocalDate d = parseDate(date);
                for (int i = 0; i < 7; i++) out.add(new Bucket(i + 1, d.plusDays(i), d.plusDays(i)));
            } else if (period.equals("month")) {
                String[] ym = date.split("-");
                YearMonth m = YearMonth.of(Integer.parseInt(ym[0]), Integer.parseInt(ym[1]));
                for (int w = 0; 1 + 7 * w <= m.lengthOfMonth(); w++) {
                    LocalDate s = m.atDay(1 + 7 * w), e = s.plusDays(6);
                    out.add(new Bucket(w + 1, s, e.isAfter(m.atEndOfMonth()) ? m.atEndOfMonth() : e));
                }
            } else if (period.equals("year")) {
                int y = Integer.parseInt(date.substring(0, 4));
                for (int mo = 1; mo <= 12; mo++) out.add(new Bucket(mo, YearMonth.of(y, mo).atDay(1), YearMonth.of(y, mo).atEndOfMonth()));
            } else {
                throw new ApiError(BAD_PARAM);
            }
        } catch (ApiError e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ApiError(BAD_PARAM);
        }
        return out;
    }

    private static Bucket bucketOf(List<Bucket> buckets, LocalDate d) {
        for (Bucket b : buckets) if (!d.isBefore(b.start) && !d.isAfter(b.end)) return b;
        return null;
    }

    /** week, startDate (00:00:00) and endDate (23:59:59) of a point or of the whole chart. */
    private static JsonObject range(Integer week, LocalDate start, LocalDate end) {
        JsonObject o = obj("startDate", fmt(start.atStartOfDay(ZoneId.systemDefault()).toOffsetDateTime()),
                "endDate", fmt(end.atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toOffsetDateTime()));
        if (week != null) o.addProperty("week", week);
        return o;
    }

    private static JsonObject chart(Params p, List<Bucket> bs) {
        LocalDate first = bs.get(0).start;
        Integer week = p.req("period").trim().equals("week") ? (first.getDayOfMonth() - 1) / 7 + 1 : null;
        return range(week, first, bs.get(bs.size() - 1).end);
    }

    /** Adds numbers (300, not 300.0; two decimals at most). */
    private static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], num((Double) kv[i + 1]));
        return o;
    }

    /** records/graph/pumping: left, right and total per point (sum, and average per day with records). */
    JsonElement pumpingGraph(Params p) {
        Store.Account a = p.user;
        List<Bucket> bs = buckets(p);
        for (Rec r : a.records.values()) {
            Bucket b = r.deleted || !r.kind.equals(PUMPING) ? null : bucketOf(bs, r.when().toLocalDate());
            if (b == null) continue;
            Integer unit = integer(r.o, "quantityUnit");
            b.sum[0] += convert("quantity", dbl(r.o, "quantityLeft"), unit, a.quantityUnit);
            b.sum[1] += convert("quantity", dbl(r.o, "quantityRight"), unit, a.quantityUnit);
            b.days.add(r.when().toLocalDate());
        }
        JsonArray list = new JsonArray();
        double left = 0, right = 0;
        for (Bucket b : bs) {
            JsonObject o = range(b.week, b.start, b.end);
            list.add(o);
            put(o, "leftQuantity", b.average(0), "leftQuantitySum", b.sum[0], "rightQuantity", b.average(1),
                    "rightQuantitySum", b.sum[1], "totalQuantity", b.average(0) + b.average(1),
                    "totalQuantitySum", b.sum[0] + b.sum[1]);
            left += b.sum[0];
            right += b.sum[1];
        }
        JsonObject out = chart(p, bs);
        out.add("list", list);
        out.addProperty("quantityUnit", a.quantityUnit);
        return put(out, "leftQuantitySum", left, "rightQuantitySum", right, "totalQuantitySum", left + right);
    }

    /** records/graph/bottleFeeding: the baby's bottle quantity per point (sum, average per day). */
    JsonElement bottleGraph(Params p) {
        Store.Account a = p.user;
        String babyId = babyId(BOTTLE, p);
        List<Bucket> bs = buckets(p);
        for (Rec r : a.records.values()) {
            Bucket b = r.deleted || !r.kind.equals(BOTTLE) || !babyId.equals(r.babyId) ? null
                    : bucketOf(bs, r.when().toLocalDate());
            if (b == null) continue;
            b.sum[0] += convert("quantity", dbl(r.o, "quantity"), integer(r.o, "quantityUnit"), a.quantityUnit);
            b.days.add(r.when().toLocalDate());
        }
        JsonArray list = new JsonArray();
        double total = 0;
        for (Bucket b : bs) {
            list.add(put(range(b.week, b.start, b.end), "quantity", b.average(0), "quantitySum", b.sum[0]));
            total += b.sum[0];
        }
        JsonObject out = chart(p, bs);
        out.add("list", list);
        out.addProperty("quantityUnit", a.quantityUnit);
        out.addProperty("month", bs.get(0).start.getMonthValue());
        out.addProperty("date", bs.get(0).start.getDayOfMonth());
        return put(out, "quantitySum", total);
    }

    /**
     * records/graph/growth: months 0-36 of age, each with that month's latest height and weight
     * (user's units; null when none), the image files of that month's records, and a standard
     * band from a smooth formula: median height 49.9 + 24.43 ln(1 + m/6.4) cm (+-(3.8 + 0.1 m)),
     * median weight 3.3 + 5.444 ln(1 + m/5.5) kg (x0.8 .. x1.25); girls x0.985 height and x0.95
     * weight, gender "other" half way.
     */
    JsonElement growthGraph(Params p) {
        Store.Account a = p.user;
        JsonObject baby = store.baby(a, p);
        LocalDate born = Store.birthday(baby);
        Integer genderValue = integer(baby, "gender");
        int gender = genderValue == null ? 2 : genderValue;
        Double[] height = new Double[37], weight = new Double[37];
        List<List<String>> images = new ArrayList<>();
        for (int m = 0; m <= 36; m++) images.add(new ArrayList<String>());
        List<Rec> rows = new ArrayList<>();
        for (Rec r : a.records.values()) if (!r.deleted && r.kind.equals(GROWTH) && str(baby, "id").equals(r.babyId)) rows.add(r);
        rows.sort(NEWEST_FIRST.reversed());
        for (Rec r : rows) {
            long m = born == null ? -1 : ChronoUnit.MONTHS.between(born, r.when().toLocalDate());
            if (m < 0 || m > 36) continue;
            int i = (int) m;
            if (dbl(r.o, "height") > 0) height[i] = convert("height", dbl(r.o, "height"), integer(r.o, "heightUnit"), a.heightUnit);
            if (dbl(r.o, "weight") > 0) weight[i] = convert("weight", dbl(r.o, "weight"), integer(r.o, "weightUnit"), a.weightUnit);
            String image = str(r.o, "imageFileName");
            if (image != null && !image.isEmpty()) images.get(i).add(image);
        }
        double fh = gender == 0 ? 1 : gender == 1 ? 0.985 : 0.9925, fw = gender == 0 ? 1 : gender == 1 ? 0.95 : 0.975;
        JsonArray values = new JsonArray();
        for (int m = 0; m <= 36; m++) {
            double h = (49.9 + 24.43 * Math.log(1 + m / 6.4)) * fh, band = 3.8 + 0.1 * m;
            double w = (3.3 + 5.444 * Math.log(1 + m / 5.5)) * fw;
            JsonArray files = new JsonArray();
            for (String f : images.get(m)) files.add(f);
            values.add(put(obj("month", m, "height", height[m] == null ? null : num(height[m]),
                    "weight", weight[m] == null ? null : num(weight[m]), "imageFileNames", files),
                    "stdMinHeight", convert("height", h - band, 0, a.heightUnit),
                    "stdMinWeight", convert("weight", w * 0.8, 0, a.weightUnit),
                    "stdMaxHeight", convert("height", h + band, 0, a.heightUnit),
                    "stdMaxWeight", convert("weight", w * 1.25, 0, a.weightUnit)));
        }
        return obj("country", a.country, "heightUnit", a.heightUnit, "weightUnit", a.weightUnit, "gender", gender,
                "values", values);
    }
}
