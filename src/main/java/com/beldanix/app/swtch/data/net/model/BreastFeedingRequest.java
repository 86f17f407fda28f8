/*
 * Request body for a breast feeding record, timing each side separately in seconds. Create adds
 * the device-side creation time, and Update sends the shared fields unchanged.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class BreastFeedingRequest {
    @SerializedName("durationSecLeft")
    @Expose
    public Integer durationSecLeft;
    @SerializedName("durationSecRight")
    @Expose
    public Integer durationSecRight;
    @SerializedName("note")
    @Expose
    public String note;
    /**
     * Unlike BottleFeedingRequest, this type carries the record id inside the body itself.
     */
    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("datetime")
    @Expose
    public DateTime datetime;

    public static class Create extends BreastFeedingRequest {
        @SerializedName("createdDatetimeOnDevice")
        @Expose
        public DateTime createdDatetimeOnDevice;
    }

    public static class Update extends BreastFeedingRequest {

    }
}
