/*
 * Request body for a bottle feeding record. Create adds the device-side creation time to the
 * shared fields, while Update sends only the shared fields.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class BottleFeedingRequest {
    @SerializedName("feedingType")
    @Expose
    public Integer feedingType;
    @SerializedName("note")
    @Expose
    public String note;
    @SerializedName("datetime")
    @Expose
    public DateTime datetime;
    @SerializedName("durationSec")
    @Expose
    public Integer durationSec;
    /**
     * Sent as a string, the same form that BottleFeedingResponse.quantity holds and parses with
     * quantityValue.
     */
    @SerializedName("quantity")
    @Expose
    public String quantity;
    @SerializedName("quantityUnit")
    @Expose
    public Integer quantityUnit;

    public static class Create extends BottleFeedingRequest {
        @SerializedName("createdDatetimeOnDevice")
        @Expose
        public DateTime createdDatetimeOnDevice;
    }

    public static class Update extends BottleFeedingRequest {

    }
}
