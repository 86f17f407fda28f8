/*
 * Notification setting as returned by the server, plus two enums that map its integer codes. The
 * response fields keep timingType and eventType as raw Integers. EventType.valueOf and
 * TimingType.valueOf turn a code into a constant and return null for unknown codes, and each
 * nested Serializer does the same when registered as a Gson adapter for its enum. List wraps the
 * "notifications" array, and Get adds nothing to the base.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.beldanix.app.swtch.R;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class NotificationResponse {
    /**
     * 搾乳・哺乳イベント
     */
    public enum EventType {
        /**
         * The codes are not contiguous (0, 1, 2, 21, 22), so lookup must search by id rather than
         * index by ordinal.
         */
        OTHER(0, R.string.event_type_other),
        PUMPING(1, R.string.event_type_pumping),
        FEEDING(2, R.string.event_type_feeding),
        BREAST_FEEDING(21, R.string.event_type_breast_feeding),
        BOTTLE_FEEDING(22, R.string.event_type_bottle_feeding);

        public final int id;
        /**
         * 表示用リソース
         */
        public final int res;

        EventType(int id, int res) {
            this.id = id;
            this.res = res;
        }

        public String getId() {
            return Integer.toString(id);
        }

        /**
         * 値を返す
         *
         * @param id id
         * @return id のイベント
         */
        public static EventType valueOf(int id) {
            // Linear scan over the constants; for example, 21 returns BREAST_FEEDING and 3 returns
            // null.
            for (EventType v : values()) {
                if (v.id == id) {
                    return v;
                }
            }
            return null;
        }


        public static class Serializer implements JsonSerializer<EventType>,
                JsonDeserializer<EventType> {

            @Override
            public EventType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // An unknown numeric code yields a null field instead of an error.
                return valueOf(json.getAsInt());
            }


            @Override
            public JsonElement serialize(EventType src, Type typeOfSrc, JsonSerializationContext
                    context) {
                // Writes the id as a JSON string, for example "21", and writes a null constant as
                // the empty string rather than JSON null.
                String s = "";
                if (src != null) {
                    s = Integer.toString(src.id);
                }
                return new JsonPrimitive(s);
            }
        }


    }

    /**
     * 設定
     */
    public enum TimingType {
        /**
         * The ids equal the ordinals 0, 1 and 2, which valueOf relies on, so reordering or
         * inserting a constant would change which code maps to which constant.
         */
        NO_ENTRY(0), TIME(1), INTERVAL(2);

        public final int id;


        TimingType(int id) {
            this.id = id;
        }

        public String getId() {
            return Integer.toString(id);
        }

        /**
         * 値を返す
         *
         * @param id id
         * @return id の設定
         */
        public static TimingType valueOf(int id) {
            // Bounds check before indexing: for example, 2 returns INTERVAL, while -1 or 3 returns
            // null.
            if (id >= 0 && id < values().length) {
                return values()[id];
            }
            return null;
        }

        public static class Serializer implements JsonSerializer<TimingType>,
                JsonDeserializer<TimingType> {

            @Override
            public TimingType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Same ordinal lookup as valueOf, repeated inline.
                Integer id = json.getAsInt();
                if (id >= 0 && id < values().length) {
                    return values()[id];
                }
                return null;
            }


            @Override
            public JsonElement serialize(TimingType src, Type typeOfSrc, JsonSerializationContext
                    context) {
                // As in EventType's serializer, the code goes out as a string and null becomes the
                // empty string.
                String s = "";
                if (src != null) {
                    s = Integer.toString(src.id);
                }
                return new JsonPrimitive(s);
            }
        }
    }

    /**
     * This name shadows java.util.List inside the class, so the field spells out the fully
     * qualified type.
     */
    public static class List {
        @SerializedName("notifications")
        @Expose
        public java.util.List<NotificationResponse> notifications;
    }

    public static class Get extends NotificationResponse {

    }

    @SerializedName("time")
    @Expose
    public String time;
    @SerializedName("timingType")
    @Expose
    public Integer timingType;
    @SerializedName("nextScheduledTime")
    @Expose
    public DateTime nextScheduledTime;
    @SerializedName("eventType")
    @Expose
    public Integer eventType;
    @SerializedName("repeatFlag")
    @Expose
    public Boolean repeatFlag;
    @SerializedName("localDatetime")
    @Expose
    public DateTime localDatetime;
    @SerializedName("id")
    @Expose
    public String id;
}
