/*
 * Request body for saving a pumping record. Unlike the growth request, date-times are plain
 * strings, so the caller sets their format. Quantities are strings next to an integer unit code,
 * and location, preservation, health condition and purpose are raw Integer codes. Create adds
 * device strength, device mode, device id and the on-device creation time, while Update adds
 * nothing.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PumpingRecordRequest {
    @SerializedName("datetime")
    @Expose
    public String datetime;
    @SerializedName("location")
    @Expose
    public Integer location;
    /**
     * 搾乳時間
     */
    @SerializedName("durationSec")
    @Expose
    public Integer durationSec;
    /**
     * 母乳使用量(左)
     */
    @SerializedName("quantityLeft")
    @Expose
    public String quantityLeft;
    /**
     * 母乳使用量(右)
     */
    @SerializedName("quantityRight")
    @Expose
    public String quantityRight;
    /**
     * 母乳使用量単位
     */
    @SerializedName("quantityUnit")
    @Expose
    public Integer quantityUnit;
    /**
     * 保存種類
     */
    @SerializedName("preservationType")
    @Expose
    public Integer preservationType;
    /**
     * 保存場所
     */
    @SerializedName("preservationStatus")
    @Expose
    public Integer preservationStatus;
    @SerializedName("healthCondition")
    @Expose
    public Integer healthCondition;
    @SerializedName("purpose")
    @Expose
    public Integer purpose;
    @SerializedName("note")
    @Expose
    public String note;

    public static class Create extends PumpingRecordRequest {
        @SerializedName("deviceStrength")
        @Expose
        public Integer deviceStrength;
        @SerializedName("deviceMode")
        @Expose
        public Integer deviceMode;

        @SerializedName("deviceId")
        @Expose
        public String deviceId;

        /**
         * Sent as a string like datetime, not as a DateTime as in GrowthRecordRequest.Create.
         */
        @SerializedName("createdDatetimeOnDevice")
        @Expose
        public String createdDatetimeOnDevice;
    }

    public static class Update extends PumpingRecordRequest {

    }
}
