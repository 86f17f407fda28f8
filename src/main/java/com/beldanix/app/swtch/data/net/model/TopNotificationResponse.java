/*
 * Holds a notification summary read from JSON and parcelled between Android components: a
 * last-checked value, device type names, a new article count, two message lists and, for each
 * baby, the most recent weight, height, pumping and feeding records. Baby and Message are
 * Parcelable themselves, so the outer object can write them as typed lists. Baby nests other
 * response models through writeParcelable. Each constructor that takes a Parcel must read in the
 * order its writeToParcel writes.
 */
package com.beldanix.app.swtch.data.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class TopNotificationResponse implements Parcelable {
  @Expose
  @SerializedName("lastCheckedAt")
  public String lastCheckedAt;

  @Expose
  @SerializedName("deviceTypes")
  public List<String> deviceTypes;

  @Expose
  @SerializedName("newArticles")
  public Integer newArticles;

  /**
   * Plain string list; messages2 holds structured Message entries with an icon code and text.
   */
  @Expose
  @SerializedName("messages")
  public List<String> messages;

  @Expose
  @SerializedName("babies")
  public List<Baby> babies;

  @Expose
  @SerializedName("messages2")
  public List<Message> messages2;

  /**
   * Per-baby summary. Any latest record can be null, and writeParcelable and readParcelable carry
   * that null through.
   */
  public static class Baby implements Parcelable {
    @Expose
    @SerializedName("id")
    public String id;

    @Expose
    @SerializedName("nickname")
    public String nickname;

    @Expose
    @SerializedName("birthday")
    public DateTime birthday;

    @Expose
    @SerializedName("latestWeight")
    public GrowthRecordResponse latestWeight;

    @Expose
    @SerializedName("latestHeight")
    public GrowthRecordResponse latestHeight;

    @Expose
    @SerializedName("latestPumping")
    public PumpingRecordResponse latestPumping;

    @Expose
    @SerializedName("latestBreastFeeding")
    public BreastFeedingResponse latestBreastFeeding;

    @Expose
    @SerializedName("latestBottleFeeding")
    public BottleFeedingResponse latestBottleFeeding;

    /**
     * Nested records print through their own toString; latestPumping shows only its class name and
     * hash, since PumpingRecordResponse does not override toString.
     */
    @Override
    public String toString() {
      return "Baby{" +
          "id='" + id + '\'' +
          ", nickname='" + nickname + '\'' +
          ", birthday=" + birthday +
          ", latestWeight=" + latestWeight +
          ", latestHeight=" + latestHeight +
          ", latestPumping=" + latestPumping +
          ", latestBreastFeeding=" + latestBreastFeeding +
          ", latestBottleFeeding=" + latestBottleFeeding +
          '}';
    }

    public Baby() {
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Order must match Baby(Parcel). writeParcelable stores each nested object's class name
      // before its contents, so the reader can find the right CREATOR.
      dest.writeString(this.id);
      dest.writeString(this.nickname);
      dest.writeSerializable(this.birthday);
      dest.writeParcelable(this.latestWeight, flags);
      dest.writeParcelable(this.latestHeight, flags);
      dest.writeParcelable(this.latestPumping, flags);
      dest.writeParcelable(this.latestBreastFeeding, flags);
      dest.writeParcelable(this.latestBottleFeeding, flags);
    }

    /**
     * Each readParcelable gets the class loader of the expected type so the nested CREATOR can be
     * resolved.
     */
    protected Baby(Parcel in) {
      this.id = in.readString();
      this.nickname = in.readString();
      this.birthday = (DateTime) in.readSerializable();
      this.latestWeight = in.readParcelable(GrowthRecordResponse.class.getClassLoader());
      this.latestHeight = in.readParcelable(GrowthRecordResponse.class.getClassLoader());
      this.latestPumping = in.readParcelable(PumpingRecordResponse.class.getClassLoader());
      this.latestBreastFeeding = in.readParcelable(BreastFeedingResponse.class.getClassLoader());
      this.latestBottleFeeding = in.readParcelable(BottleFeedingResponse.class.getClassLoader());
    }

    public static final Creator<Baby> CREATOR = new Creator<Baby>() {
      @Override
      public Baby createFromParcel(Parcel source) {return new Baby(source);}

      @Override
      public Baby[] newArray(int size) {return new Baby[size];}
    };
  }

  /**
   * One message entry; icon is a raw integer code.
   */
  public static class Message implements Parcelable {
    @Expose
    @SerializedName("icon")
    public Integer icon;

    @Expose
    @SerializedName("text")
    public String text;

    @Override
    public String toString() {
      return "Message{" +
          "icon=" + icon +
          ", text='" + text + '\'' +
          '}';
    }

    public Message() {
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // writeValue records null for a missing icon, and readValue in the constructor below
      // restores it.
      dest.writeValue(this.icon);
      dest.writeString(this.text);
    }

    protected Message(Parcel in) {
      this.icon = (Integer) in.readValue(Integer.class.getClassLoader());
      this.text = in.readString();
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
      @Override
      public Message createFromParcel(Parcel source) {return new Message(source);}

      @Override
      public Message[] newArray(int size) {return new Message[size];}
    };
  }

  /**
   * The lists print through their elements' toString, so babies and messages2 show field values.
   */
  @Override
  public String toString() {
    return "TopNotificationResponse{" +
        "lastCheckedAt='" + lastCheckedAt + '\'' +
        ", deviceTypes=" + deviceTypes +
        ", newArticles=" + newArticles +
        ", messages=" + messages +
        ", babies=" + babies +
        ", messages2=" + messages2 +
        '}';
  }

  public TopNotificationResponse() {
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeStringList and writeTypedList mark a null list separately, so the reader gets null back
    // rather than an empty list.
    dest.writeString(this.lastCheckedAt);
    dest.writeStringList(this.deviceTypes);
    dest.writeValue(this.newArticles);
    dest.writeStringList(this.messages);
    dest.writeTypedList(this.babies);
    dest.writeTypedList(this.messages2);
  }

  /**
   * Reads in writeToParcel order; the typed lists are rebuilt through the CREATOR fields of Baby
   * and Message.
   */
  protected TopNotificationResponse(Parcel in) {
    this.lastCheckedAt = in.readString();
    this.deviceTypes = in.createStringArrayList();
    this.newArticles = (Integer) in.readValue(Integer.class.getClassLoader());
    this.messages = in.createStringArrayList();
    this.babies = in.createTypedArrayList(Baby.CREATOR);
    this.messages2 = in.createTypedArrayList(Message.CREATOR);
  }

  /**
   * Android uses this field to recreate the response from a Parcel.
   */
  public static final Creator<TopNotificationResponse> CREATOR = new Creator<TopNotificationResponse>() {
    @Override
    public TopNotificationResponse createFromParcel(Parcel source) {return new TopNotificationResponse(source);}

    @Override
    public TopNotificationResponse[] newArray(int size) {return new TopNotificationResponse[size];}
  };
}
