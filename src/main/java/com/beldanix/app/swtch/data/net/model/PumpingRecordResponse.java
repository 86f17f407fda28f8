/*
 * Models one pumping record as exchanged with the server in JSON and passed between Android
 * components as a Parcelable. Gson fills the annotated fields by their serialized names, and
 * several of those fields hold plain integer codes whose meanings are given by the nested enums.
 * Each of those enums has a Gson adapter that writes the code as a string and reads it back as a
 * number. Two helpers derive display values from the raw fields: a localized purpose label and the
 * summed left and right quantity. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.beldanix.app.swtch.data.net.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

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
import com.beldanix.app.swtch.bluetooth.devices.BBA050;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class PumpingRecordResponse implements Parcelable {
  @Expose
  @SerializedName("id")
  public String id;

  @Expose
  @SerializedName("createdDatetimeOnDevice")
  public DateTime createdDatetimeOnDevice;

  @Expose
  @SerializedName("datetime")
  public DateTime datetime;

  @Expose
  @SerializedName("userDeviceId")
  public String userDeviceId;

  /**
   * Code matching DeviceModeType ids; the field stays a raw Integer, so null means the value was
   * absent and unknown codes are kept as they came.
   */
  @Expose
  @SerializedName("deviceMode")
  public Integer deviceMode;

  @Expose
  @SerializedName("deviceStrength")
  public Integer deviceStrength;

  @Expose
  @SerializedName("durationSec")
  public Integer durationSec;

  /**
   * Quantities are kept as strings rather than numbers; totalQuantity parses them and treats null
   * or empty as zero.
   */
  @Expose
  @SerializedName("quantityRight")
  public String quantityRight;

  @Expose
  @SerializedName("quantityLeft")
  public String quantityLeft;

  @Expose
  @SerializedName("quantityUnit")
  public Integer quantityUnit;

  /**
   * Code matching PurposeType ids, turned into a label by purposeString.
   */
  @Expose
  @SerializedName("purpose")
  public Integer purpose;

  @Expose
  @SerializedName("location")
  public Integer location;

  @Expose
  @SerializedName("healthCondition")
  public Integer healthCondition;

  @Expose
  @SerializedName("preservationType")
  public Integer preservationType;

  @Expose
  @SerializedName("preservationNumber")
  public String preservationNumber;

  @Expose
  @SerializedName("preservationStatus")
  public Integer preservationStatus;

  @Expose
  @SerializedName("preservationAlertDate")
  public DateTime preservationAlertDate;

  @Expose
  @SerializedName("note")
  public String note;

  @Expose
  @SerializedName("deleted")
  public Boolean deleted;

  @Expose
  @SerializedName("updatedAt")
  public DateTime updatedAt;

  /**
   * Returns the localized label for the purpose code: 1, 2 and 3 give the feed, store and discard
   * strings, while null, 0 (NO_ENTRY) and any other code give an empty string. The comparisons
   * below unbox purpose, which is why the null check has to come first.
   */
  public String purposeString(Context context) {
    if(purpose == null) return "";

    if(PurposeType.FEEDING.id == purpose) {
      return context.getString(R.string.feed);
    } else if(PurposeType.STORAGE.id == purpose) {
      return context.getString(R.string.store);
    }else if(PurposeType.DISCARD.id == purpose) {
      return context.getString(R.string.discard);
    } else {
      return "";
    }
  }

  /**
   * Sums the left and right quantities, counting a null or empty string as zero; for example left
   * "12.5" and right "" give 12.5. Any other non-numeric text makes Double.parseDouble throw
   * NumberFormatException, which reaches the caller.
   */
  public Double totalQuantity() {
    Double left = 0d;
    Double right = 0d;

    if(quantityLeft != null && !quantityLeft.isEmpty()) {
      left = Double.parseDouble(quantityLeft);
    }

    if(quantityRight != null && !quantityRight.isEmpty()) {
      right = Double.parseDouble(quantityRight);
    }

    return left + right;
  }

  /**
   * Empty constructor, needed because declaring the Parcel constructor below removes the implicit
   * default one.
   */
  public PumpingRecordResponse() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here is the parcel format: the Parcel constructor reads the same sequence, so
    // adding, removing or reordering a field has to be done in both places together. DateTime
    // values go through Java serialization, and boxed numbers and booleans go through writeValue,
    // which also records null.
    dest.writeString(this.id);
    dest.writeSerializable(this.createdDatetimeOnDevice);
    dest.writeSerializable(this.datetime);
    dest.writeString(this.userDeviceId);
    dest.writeValue(this.deviceMode);
    dest.writeValue(this.deviceStrength);
    dest.writeValue(this.durationSec);
    dest.writeString(this.quantityRight);
    dest.writeString(this.quantityLeft);
    dest.writeValue(this.quantityUnit);
    dest.writeValue(this.purpose);
    dest.writeValue(this.location);
    dest.writeValue(this.healthCondition);
    dest.writeValue(this.preservationType);
    dest.writeString(this.preservationNumber);
    dest.writeValue(this.preservationStatus);
    dest.writeSerializable(this.preservationAlertDate);
    dest.writeString(this.note);
    dest.writeValue(this.deleted);
    dest.writeSerializable(this.updatedAt);
  }

  /**
   * Rebuilds the record in the exact order writeToParcel wrote it; a mismatch shifts every later
   * read onto the wrong field. readValue and readSerializable return null where null was written,
   * so absent values survive the round trip.
   */
  protected PumpingRecordResponse(Parcel in) {
    this.id = in.readString();
    this.createdDatetimeOnDevice = (DateTime) in.readSerializable();
    this.datetime = (DateTime) in.readSerializable();
    this.userDeviceId = in.readString();
    this.deviceMode = (Integer) in.readValue(Integer.class.getClassLoader());
    this.deviceStrength = (Integer) in.readValue(Integer.class.getClassLoader());
    this.durationSec = (Integer) in.readValue(Integer.class.getClassLoader());
    this.quantityRight = in.readString();
    this.quantityLeft = in.readString();
    this.quantityUnit = (Integer) in.readValue(Integer.class.getClassLoader());
    this.purpose = (Integer) in.readValue(Integer.class.getClassLoader());
    this.location = (Integer) in.readValue(Integer.class.getClassLoader());
    this.healthCondition = (Integer) in.readValue(Integer.class.getClassLoader());
    this.preservationType = (Integer) in.readValue(Integer.class.getClassLoader());
    this.preservationNumber = in.readString();
    this.preservationStatus = (Integer) in.readValue(Integer.class.getClassLoader());
    this.preservationAlertDate = (DateTime) in.readSerializable();
    this.note = in.readString();
    this.deleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
    this.updatedAt = (DateTime) in.readSerializable();
  }

  /**
   * Android looks up this static field to recreate instances, including the nested latest pumping
   * entry that TopNotificationResponse.Baby reads with readParcelable.
   */
  public static final Creator<PumpingRecordResponse> CREATOR = new Creator<PumpingRecordResponse>() {
    @Override
    public PumpingRecordResponse createFromParcel(Parcel source) {return new PumpingRecordResponse(source);}

    @Override
    public PumpingRecordResponse[] newArray(int size) {return new PumpingRecordResponse[size];}
  };

  /**
   * Purpose codes for the purpose field. valueOf and the deserializer index values() by the code,
   * so each id must equal its declaration position.
   */
  public enum PurposeType {
    NO_ENTRY(0),
    FEEDING(1),
    STORAGE(2),
    DISCARD(3);

    public final int id;

    PurposeType(int id) { this.id = id; }

    /**
     * Returns the code as a decimal string, the same form the serializer writes.
     */
    public String getId() { return Integer.toString(id); }

    /**
     * Returns null for codes outside 0 to 3 instead of throwing.
     */
    public static PurposeType valueOf(int id) {
      return id >= 0 && id < values().length ? values()[id] : null;
    }

    /**
     * Gson adapter that writes the code as a JSON string, for example STORAGE becomes "2", and
     * reads any element Gson can turn into an int, such as 2 or "2". Codes out of range
     * deserialize to null.
     */
    public static class Serializer implements JsonSerializer<PurposeType>, JsonDeserializer<PurposeType> {

      @Override
      public PurposeType deserialize(JsonElement json,
          Type typeOfT,
          JsonDeserializationContext context) throws JsonParseException {
        Integer jsonInt = json.getAsInt();
        return jsonInt >= 0 && jsonInt < PurposeType.values().length ? PurposeType.values()[jsonInt] : null;
      }

      @Override
      public JsonElement serialize(PurposeType src,
          Type typeOfSrc,
          JsonSerializationContext context) {
        return new JsonPrimitive(src == null ? "" : Integer.toString(src.id));
      }
    }
  }

  /**
   * Location codes. OTHER uses 9, so ids no longer match positions, and the lookups here scan
   * values() for a matching id instead of indexing.
   */
  public enum LocationType {
    NO_ENTRY(0),
    HOME(1),
    OFFICE(2),
    OTHER(9);

    public final int id;

    LocationType(int id) {this.id = id;}

    public String getId() {return Integer.toString(id);}

    /**
     * Linear search over all constants; for example 9 returns OTHER and 3 returns null.
     */
    public static LocationType valueOf(int id) {
      for(LocationType type : LocationType.values()) {
        if(type.id == id) {
          return type;
        }
      }

      return null;
    }

    public static class Serializer implements JsonSerializer<LocationType>, JsonDeserializer<LocationType> {

      @Override
      public LocationType deserialize(JsonElement json,
          Type typeOfT,
          JsonDeserializationContext context) throws JsonParseException {
        // Delegates to the id search so the gap before OTHER is handled the same way as in
        // valueOf.
        return valueOf(json.getAsInt());
      }

      @Override
      public JsonElement serialize(LocationType src,
          Type typeOfSrc,
          JsonSerializationContext context) {
        // OTHER is written as "9", its id, not its position.
        return new JsonPrimitive(src == null ? "" : Integer.toString(src.id));
      }
    }
  }

  /**
   * Health condition codes; ids equal positions, which valueOf and the deserializer rely on.
   */
  public enum HealthConditionType {
    NO_ENTRY(0),
    GOOD(1),
    NORMAL(2),
    BAD(3);

    public final int id;

    HealthConditionType(int id) {this.id = id;}

    public String getId() {return Integer.toString(id);}

    public static HealthConditionType valueOf(int id) {

      return id >= 0 && id < HealthConditionType.values().length ? HealthConditionType.values()[id]
          : null;
    }


    public static class Serializer implements JsonSerializer<HealthConditionType>, JsonDeserializer<HealthConditionType> {

      @Override
      public HealthConditionType deserialize(JsonElement json,
          Type typeOfT,
          JsonDeserializationContext context) throws JsonParseException {
        Integer jsonInt = json.getAsInt();
        return jsonInt >= 0 && jsonInt < HealthConditionType.values().length ? HealthConditionType.values()[jsonInt] : null;
      }

      @Override
      public JsonElement serialize(HealthConditionType src,
          Type typeOfSrc,
          JsonSerializationContext context) {
        return new JsonPrimitive(src == null ? "" : Integer.toString(src.id));
      }
    }
  }

  /**
   * Storage type codes; ids equal positions, which the index-based lookups rely on.
   */
  public enum PreservationType {
    NO_ENTRY(0),
    FREEZER(1),
    FRIDGE(2),
    DEEP_FREEZER(3);

    public final int id;

    PreservationType(int id) {this.id = id;}

    public String getId() {return Integer.toString(id);}

    public static PreservationType valueOf(int id) {

      return id >= 0 && id < PreservationType.values().length ? PreservationType.values()[id] : null;
    }

    public static class Serializer implements JsonSerializer<PreservationType>, JsonDeserializer<PreservationType> {

      @Override
      public PreservationType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Integer jsonInt = json.getAsInt();
        return jsonInt >= 0 && jsonInt < PreservationType.values().length ? PreservationType.values()[jsonInt] : null;
      }

      @Override
      public JsonElement serialize(PreservationType src,
          Type typeOfSrc,
          JsonSerializationContext context) {
        return new JsonPrimitive(src == null ? "" : Integer.toString(src.id));
      }
    }
  }

  /**
   * Status codes 0 to 2 follow declaration order; a negative code or one of 3 or more becomes
   * null.
   */
  public enum PreservationStatus {
    NOT_STORED(0),
    STORED(1),
    DISCARDED(2);

    public final int id;

    PreservationStatus(int id) {this.id = id;}

    public String getId() {return Integer.toString(id);}

    public static PreservationStatus valueOf(int id) {

      return id >= 0 && id < PreservationStatus.values().length ? PreservationStatus.values()[id] : null;
    }

    public static class Serializer implements JsonSerializer<PreservationStatus>, JsonDeserializer<PreservationStatus> {

      @Override
      public PreservationStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        Integer jsonInt = json.getAsInt();
        return jsonInt >= 0 && jsonInt < PreservationStatus.values().length ? PreservationStatus.values()[jsonInt] : null;
      }

      @Override
      public JsonElement serialize(PreservationStatus src,
          Type typeOfSrc,
          JsonSerializationContext context) {
        return new JsonPrimitive(src == null ? "" : Integer.toString(src.id));
      }
    }
  }


  /**
   * Device mode codes for the deviceMode field; ids 0 to 5 equal positions, which the index-based
   * lookups rely on.
   */
  public enum DeviceModeType {
    NO_ENTRY(0),
    NORMAL(1),
    PULSE_WAVE(2),
    PATTERN_WAVE(3),
    STIMULATION_WEAK(4),
    STIMULATION_STRONG(5);

    public final int id;

    DeviceModeType(int id) {this.id = id;}

    public String getId() {return Integer.toString(id);}

    public static DeviceModeType valueOf(int id) {

      return id >= 0 && id < DeviceModeType.values().length ? DeviceModeType.values()[id] : null;
    }

    /**
     * Works on the raw code, so no enum lookup is needed; the accepted range covers NORMAL,
     * PULSE_WAVE and PATTERN_WAVE, the same three modes fromDeviceValue can return.
     */
    public static boolean hasStrength(int deviceModeId) {
      // only 1,2,3 values support strength conditions
      return 1 <= deviceModeId && deviceModeId <= 3;
    }

    /**
     * Maps a BBA050.PatternMode onto the mode stored in records: CUSTOM gives PATTERN_WAVE, SIMPLE
     * gives PULSE_WAVE and NATURAL gives NORMAL. The identity comparisons let a null argument
     * through without an exception, and null or any other pattern returns null.
     */
    @Nullable
    public static DeviceModeType fromDeviceValue(@Nullable BBA050.PatternMode patternMode) {
      if(patternMode == BBA050.PatternMode.CUSTOM) return PATTERN_WAVE;
      if(patternMode == BBA050.PatternMode.SIMPLE) return PULSE_WAVE;
      if(patternMode == BBA050.PatternMode.NATURAL) return NORMAL;

      return null;
    }

    public static class Serializer implements JsonSerializer<DeviceModeType>, JsonDeserializer<DeviceModeType> {

      @Override
      public DeviceModeType deserialize(JsonElement json,
          Type typeOfT,
          JsonDeserializationContext context) throws JsonParseException {
        // Out-of-range codes such as 6 become null rather than failing the whole parse.
        Integer jsonInt = json.getAsInt();
        return jsonInt >= 0 && jsonInt < DeviceModeType.values().length ? DeviceModeType.values()[jsonInt] : null;
      }

      @Override
      public JsonElement serialize(DeviceModeType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src == null ? "" : Integer.toString(src.id));
      }
    }
  }
}
