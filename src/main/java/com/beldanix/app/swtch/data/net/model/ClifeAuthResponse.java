/*
 * Holds an authorization result: an access token, a refresh token, their lifetime, and the
 * account, phone and openId values from the JSON. The fields are private and reached through plain
 * getters and setters. The Parcelable methods let the object pass between Android components, and
 * writeToParcel and the Parcel constructor must move the six fields in the same order.
 */
package com.beldanix.app.swtch.data.net.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ClifeAuthResponse implements Parcelable {

    /**
     * A primitive long, so a reply without expiresIn leaves 0; the value is stored as sent, with
     * no unit conversion here.
     */
    @Expose
    @SerializedName("expiresIn")
    private long expiresIn;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("openId")
    private String openId;
    @Expose
    @SerializedName("accessToken")
    private String accessToken;
    @Expose
    @SerializedName("account")
    private String account;
    @Expose
    @SerializedName("refreshToken")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Concatenates all six fields into one line. String fields are wrapped in single quotes, and a
     * null prints as null.
     */
    @Override
    public String toString() {
        return "ClifeAuthResponse{" +
                "expiresIn=" + expiresIn +
                ", phone='" + phone + '\'' +
                ", openId='" + openId + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", account='" + account + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // expiresIn goes first with writeLong, then the five strings in the order phone, openId,
        // accessToken, account, refreshToken. The protected constructor reads them back in that
        // order, and a mismatch would put one string into another's field without any error.
        dest.writeLong(this.expiresIn);
        dest.writeString(this.phone);
        dest.writeString(this.openId);
        dest.writeString(this.accessToken);
        dest.writeString(this.account);
        dest.writeString(this.refreshToken);
    }

    /**
     * Needed because declaring the Parcel constructor removes Java's implicit default constructor,
     * which code that creates an empty instance, Gson included, can call.
     */
    public ClifeAuthResponse() {
    }

    protected ClifeAuthResponse(Parcel in) {
        this.expiresIn = in.readLong();
        this.phone = in.readString();
        this.openId = in.readString();
        this.accessToken = in.readString();
        this.account = in.readString();
        this.refreshToken = in.readString();
    }

    public static final Parcelable.Creator<ClifeAuthResponse> CREATOR = new Parcelable.Creator<ClifeAuthResponse>() {
        @Override
        public ClifeAuthResponse createFromParcel(Parcel source) {
            return new ClifeAuthResponse(source);
        }

        @Override
        public ClifeAuthResponse[] newArray(int size) {
            return new ClifeAuthResponse[size];
        }
    };
}
