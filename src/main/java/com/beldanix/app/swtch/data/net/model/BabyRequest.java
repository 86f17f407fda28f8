/*
 * Carries a baby's profile fields as a request body. Under Gson's default serialization, boxed
 * Integer fields left null are dropped. Height and weight are primitive doubles, so they are
 * always sent, as 0.0 when never set.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class BabyRequest {
    @SerializedName("nickname")
    @Expose
    public String nickname;
    @SerializedName("gender")
    @Expose
    public Integer gender;
    /**
     * Unlike estimatedBirthday, this is a plain string, so its date text is sent exactly as
     * assigned.
     */
    @SerializedName("dateOfBirth")
    @Expose
    public String dateOfBirth;
    @SerializedName("estimatedBirthday")
    @Expose
    public DateTime estimatedBirthday;
    @SerializedName("birthOrder")
    @Expose
    public Integer birthOrder;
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
    @SerializedName("birthWeeks")
    @Expose
    public Integer birthWeeks;
    @SerializedName("birthday")
    @Expose
    public String birthday;
}
