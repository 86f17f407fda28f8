/*
 * Growth record as returned by the server, read by Gson and passed between Android components as a
 * Parcelable. Height and weight each come as a value with its unit code and as a value in the
 * user's unit. These are primitive doubles, so a missing key leaves 0 rather than null.
 * writeToParcel and the Parcel constructor must keep the same field order and the same write/read
 * pairing, or fields shift when the object is rebuilt.
 */
package com.beldanix.app.swtch.data.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class GrowthRecordResponse implements Parcelable {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("datetime")
    @Expose
    public DateTime datetime;
    /**
     * 身長
     */
    @SerializedName("height")
    @Expose
    public double height;
    /**
     * 身長の単位
     */
    @SerializedName("heightUnit")
    @Expose
    public Integer heightUnit;
    /**
     * ユーザー単位の身長の値
     */
    @SerializedName("heightUserUnit")
    @Expose
    public double heightUserUnit;
    @SerializedName("weight")
    @Expose
    public double weight;
    @SerializedName("weightUnit")
    @Expose
    public Integer weightUnit;
    @SerializedName("weightUserUnit")
    @Expose
    public double weightUserUnit;
    @SerializedName("imageFileName")
    @Expose
    public String imageFileName;
    @SerializedName("updatedAt")
    @Expose
    public DateTime updatedAt;
    @SerializedName("createdDatetimeOnDevice")
    @Expose
    public DateTime createdDatetimeOnDevice;
    @SerializedName("note")
    @Expose
    public String note;
    @SerializedName("deleted")
    @Expose
    public Boolean deleted;


    /**
     * No-argument constructor for plain creation, for example by Gson, leaving every field at its
     * default.
     */
    public GrowthRecordResponse() {
    }

    /**
     * Boxes the primitive height, so the result is never null; a missing height reads as 0.0.
     */
    public Double heightValue() {
        return height;
    }

    public Double weightValue() {
        return weight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        // DateTime is written as a Serializable, so the reading side must use readSerializable at
        // the same position.
        dest.writeSerializable(this.datetime);
        dest.writeDouble(this.height);
        // writeValue is used for the boxed fields so that null survives the round trip, which a
        // plain writeInt could not carry.
        dest.writeValue(this.heightUnit);
        dest.writeDouble(this.heightUserUnit);
        dest.writeDouble(this.weight);
        dest.writeValue(this.weightUnit);
        dest.writeDouble(this.weightUserUnit);
        dest.writeString(this.imageFileName);
        dest.writeSerializable(this.updatedAt);
        dest.writeSerializable(this.createdDatetimeOnDevice);
        dest.writeString(this.note);
        dest.writeValue(this.deleted);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them, so a new field must be added
     * at the same place in both methods.
     */
    protected GrowthRecordResponse(Parcel in) {
        this.id = in.readString();
        this.datetime = (DateTime) in.readSerializable();
        this.height = in.readDouble();
        // The class loader lets readValue rebuild the boxed Integer, or null if null was written.
        this.heightUnit = (Integer) in.readValue(Integer.class.getClassLoader());
        this.heightUserUnit = in.readDouble();
        this.weight = in.readDouble();
        this.weightUnit = (Integer) in.readValue(Integer.class.getClassLoader());
        this.weightUserUnit = in.readDouble();
        this.imageFileName = in.readString();
        this.updatedAt = (DateTime) in.readSerializable();
        this.createdDatetimeOnDevice = (DateTime) in.readSerializable();
        this.note = in.readString();
        this.deleted = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<GrowthRecordResponse> CREATOR = new Parcelable.Creator<GrowthRecordResponse>() {
        @Override
        public GrowthRecordResponse createFromParcel(Parcel source) {
            return new GrowthRecordResponse(source);
        }

        @Override
        public GrowthRecordResponse[] newArray(int size) {
            return new GrowthRecordResponse[size];
        }
    };
}
