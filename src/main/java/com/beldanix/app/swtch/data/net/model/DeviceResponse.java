/*
 * Maps a device as the server reports it, with registration and update times read as Joda DateTime
 * values.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class DeviceResponse {

    @SerializedName("id")
    @Expose
    public String id;
    @SerializedName("deviceCode")
    @Expose
    public String deviceCode;
    @SerializedName("deviceType")
    @Expose
    public String deviceType;
    @SerializedName("pumpingPatternId")
    @Expose
    public String pumpingPatternId;
    @SerializedName("registeredAt")
    @Expose
    public DateTime registeredAt;
    @SerializedName("updatedAt")
    @Expose
    public DateTime updatedAt;

    /**
     * A standalone type rather than a subclass, so a register reply carries only the device code.
     */
    public static class Register {

        @SerializedName("deviceCode")
        @Expose
        public String deviceCode;
    }

    /**
     * Extends ListBaseResponse rather than DeviceResponse, so it holds the "devices" array and
     * none of the single-device fields.
     */
    public static class List extends ListBaseResponse {
        @SerializedName("devices")
        @Expose
        public java.util.List<DeviceResponse> devices;
    }

    public static class Get extends DeviceResponse {

    }
}
