/*
 * Request body for saving a growth record, with height and weight sent as strings next to integer
 * unit codes. Create adds the time the record was made on the device, while Update adds no fields,
 * so it sends the shared fields under the same keys.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class GrowthRecordRequest {
    @SerializedName("datetime")
    @Expose
    public DateTime datetime;
    @SerializedName("height")
    @Expose
    public String height;
    @SerializedName("heightUnit")
    @Expose
    public Integer heightUnit;
    @SerializedName("imageFileName")
    @Expose
    public String imageFileName;
    @SerializedName("note")
    @Expose
    public String note;
    @SerializedName("weight")
    @Expose
    public String weight;
    @SerializedName("weightUnit")
    @Expose
    public Integer weightUnit;

    public static class Create extends GrowthRecordRequest {
        @SerializedName("createdDatetimeOnDevice")
        @Expose
        public DateTime createdDatetimeOnDevice;
    }

    public static class Update extends GrowthRecordRequest {

    }
}
