/*
 * Holds one bottle feeding record from the server and lets it travel between Android components as
 * a Parcelable. List and Get reuse the same fields, and List adds a nested array of records.
 * feedingTypeString maps the numeric feedingType to a localized label, and quantityValue turns the
 * string quantity into a number. writeToParcel and the Parcel constructor must handle the fields
 * in the same order, and CREATOR is what Android calls to rebuild an instance.
 */
package com.beldanix.app.swtch.data.net.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.beldanix.app.swtch.R;

import org.joda.time.DateTime;

public class BottleFeedingResponse implements Parcelable {
    /**
     * These are the codes compared against feedingType in feedingTypeString; any other code yields
     * an empty label.
     */
    public static final Integer FEEDING_TYPE_BREAST = 0;
    public static final Integer FEEDING_TYPE_MILK = 1;
    public static final Integer FEEDING_TYPE_MIXED = 2;

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("babyId")
    @Expose
    public String babyId;
    @SerializedName("feedingType")
    @Expose
    public Integer feedingType;
    @SerializedName("note")
    @Expose
    public String note;
    @SerializedName("createdDatetimeOnDevice")
    @Expose
    public DateTime createdDatetimeOnDevice;
    @SerializedName("datetime")
    @Expose
    public DateTime datetime;
    @SerializedName("deleted")
    @Expose
    public Boolean deleted;
    @SerializedName("updatedAt")
    @Expose
    public DateTime updatedAt;
    @SerializedName("durationSec")
    @Expose
    public Integer durationSec;
    @SerializedName("quantity")
    @Expose
    public String quantity;
    @SerializedName("quantityUnit")
    @Expose
    public Integer quantityUnit;

    public static class List extends BottleFeedingResponse {
        @SerializedName("list")
        @Expose
        public java.util.List<BottleFeedingResponse> list;
    }

    public static class Get extends BottleFeedingResponse {

    }

    public BottleFeedingResponse() { }

    /**
     * Uses equals on the boxed Integer, so feedingType must be non-null: a null value throws
     * NullPointerException before any branch is taken. For example, feedingType 2 returns the
     * mixed_milk string.
     */
    public String feedingTypeString(Context context) {
        if (feedingType.equals(FEEDING_TYPE_BREAST)) {
            return context.getString(R.string.breast_milk);
        } else if (feedingType.equals(FEEDING_TYPE_MILK)) {
            return context.getString(R.string.powdered_milk);
        } else if (feedingType.equals(FEEDING_TYPE_MIXED)) {
            return context.getString(R.string.mixed_milk);
        }
        return "";
    }

    /**
     * Returns null for a missing or empty quantity, and "120.5" gives 120.5. Text that is not a
     * number makes parseDouble throw NumberFormatException.
     */
    public Double quantityValue() {
        if (quantity != null && !quantity.isEmpty()) {
            return Double.parseDouble(quantity);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, babyId, the two creation times, feedingType, durationSec,
        // quantity, quantityUnit, note, deleted, updatedAt. The Parcel constructor reads in
        // exactly this order, so a new field must go at the same spot in both.
        dest.writeString(this.id);
        dest.writeString(this.babyId);
        // Joda DateTime implements Serializable, which lets writeSerializable store it, null
        // included.
        dest.writeSerializable(this.createdDatetimeOnDevice);
        dest.writeSerializable(this.datetime);
        // Unlike writeInt, writeValue also records a null Integer, so absent values survive the
        // round trip.
        dest.writeValue(this.feedingType);
        dest.writeValue(this.durationSec);
        dest.writeString(this.quantity);
        dest.writeValue(this.quantityUnit);
        dest.writeString(this.note);
        dest.writeValue(this.deleted);
        dest.writeSerializable(this.updatedAt);
    }

    protected BottleFeedingResponse(Parcel in) {
        this.id = in.readString();
        this.babyId = in.readString();
        this.createdDatetimeOnDevice = (DateTime) in.readSerializable();
        this.datetime = (DateTime) in.readSerializable();
        this.feedingType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.durationSec = (Integer) in.readValue(Integer.class.getClassLoader());
        this.quantity = in.readString();
        this.quantityUnit = (Integer) in.readValue(Integer.class.getClassLoader());
        this.note = in.readString();
        this.deleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.updatedAt = (DateTime) in.readSerializable();
    }

    public static final Parcelable.Creator<BottleFeedingResponse> CREATOR = new Parcelable.Creator<BottleFeedingResponse>() {
        @Override
        public BottleFeedingResponse createFromParcel(Parcel source) {
            return new BottleFeedingResponse(source);
        }

        @Override
        public BottleFeedingResponse[] newArray(int size) {
            return new BottleFeedingResponse[size];
        }
    };
}
