/*
 * Request bodies for devices. Create sends the device code plus the shared pumpingPatternId,
 * Update sends only that id, and Register stands apart, carrying just a deviceType string.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceRequest {

    @SerializedName("pumpingPatternId")
    @Expose
    public String pumpingPatternId;

    public static class Register {

        @SerializedName("deviceType")
        @Expose
        public String deviceType;
    }

    public static class Create extends DeviceRequest {

        @SerializedName("deviceCode")
        @Expose
        public String deviceCode;
    }

    public static class Update extends DeviceRequest {

    }
}
