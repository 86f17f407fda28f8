/*
 * Receives a baby's profile as the server returns it, with every date field read into a Joda
 * DateTime.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class BabyResponse {
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("nickname")
    @Expose
    public String nickname;
    /**
     * The initializer runs when Gson builds the object through the implicit no-argument
     * constructor, so a reply without "gender" leaves 2 here rather than 0.
     */
    @SerializedName("gender")
    @Expose
    public int gender = 2;
    @SerializedName("dateOfBirth")
    @Expose
    public DateTime dateOfBirth;
    @SerializedName("estimatedBirthday")
    @Expose
    public DateTime estimatedBirthday;
    @SerializedName("birthOrder")
    @Expose
    public Integer birthOrder;
    /**
     * Primitive, so an absent height or weight reads as 0.0, while the boxed unit fields stay null
     * instead.
     */
    @SerializedName("height")
    @Expose
    public double height;
    @SerializedName("heightUnit")
    @Expose
    public Integer heightUnit;
    @SerializedName("weight")
    @Expose
    public double weight;
    @SerializedName("weightUnit")
    @Expose
    public Integer weightUnit;
    @SerializedName("updatedAt")
    @Expose
    public DateTime updatedAt;
    @SerializedName("birthWeeks")
    @Expose
    public Integer birthWeeks;
    @SerializedName("birthday")
    @Expose
    public DateTime birthday;

}
