/*
 * Body for adding a device, using snake_case JSON keys where DeviceRequest uses camelCase. The two
 * constants at the end give the values for deviceType.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceAddRequest {

    @SerializedName("device_code")
    @Expose
    public String deviceCode;

    @SerializedName("pumping_pattern_id")
    @Expose
    public String pumpingPatternId;

    @SerializedName("device_type")
    @Expose
    public Integer deviceType;

    public static final Integer DEVICE_TYPE_SINGLE = 10;
    public static final Integer DEVICE_TYPE_DOUBLE = 11;
}
