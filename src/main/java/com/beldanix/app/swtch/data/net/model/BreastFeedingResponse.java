/*
 * Holds one breast feeding record from the server and makes it Parcelable so it can pass between
 * Android components. The per-side durations are held as strings here, whereas
 * BreastFeedingRequest holds them as Integers. List and Get share these fields, and List adds a
 * nested array. writeToParcel and the Parcel constructor must agree on field order.
 */
package com.beldanix.app.swtch.data.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class BreastFeedingResponse implements Parcelable {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("durationSecRight")
    @Expose
    public String durationSecRight;
    @SerializedName("durationSecLeft")
    @Expose
    public String durationSecLeft;
    @SerializedName("babyId")
    @Expose
    public String babyId;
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

    public static class List extends BreastFeedingResponse {
        @SerializedName("list")
        @Expose
        public java.util.List<BreastFeedingResponse> list;
    }

    public static class Get extends BreastFeedingResponse {

    }

    public BreastFeedingResponse() { }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is id, babyId, the two creation times, right duration, left duration,
        // note, deleted, updatedAt. The constructor below reads the same sequence, so swapping the
        // two duration lines in only one place would silently exchange left and right.
        dest.writeString(this.id);
        dest.writeString(this.babyId);
        dest.writeSerializable(this.createdDatetimeOnDevice);
        dest.writeSerializable(this.datetime);
        dest.writeString(this.durationSecRight);
        dest.writeString(this.durationSecLeft);
        dest.writeString(this.note);
        // deleted is a boxed Boolean, so writeValue is used to keep a null distinct from false.
        dest.writeValue(this.deleted);
        dest.writeSerializable(this.updatedAt);
    }

    protected BreastFeedingResponse(Parcel in) {
        this.id = in.readString();
        this.babyId = in.readString();
        this.createdDatetimeOnDevice = (DateTime) in.readSerializable();
        this.datetime = (DateTime) in.readSerializable();
        this.durationSecRight = in.readString();
        this.durationSecLeft = in.readString();
        this.note = in.readString();
        this.deleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.updatedAt = (DateTime) in.readSerializable();
    }

    /**
     * Android calls this to rebuild instances. It always yields the base type, so a List or Get
     * passed as a Parcelable comes back as a plain BreastFeedingResponse with no list.
     */
    public static final Parcelable.Creator<BreastFeedingResponse> CREATOR = new Parcelable.Creator<BreastFeedingResponse>() {
        @Override
        public BreastFeedingResponse createFromParcel(Parcel source) {
            return new BreastFeedingResponse(source);
        }

        @Override
        public BreastFeedingResponse[] newArray(int size) {
            return new BreastFeedingResponse[size];
        }
    };
}
