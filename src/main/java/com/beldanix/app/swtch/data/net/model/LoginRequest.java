/*
 * Login request body: login id, password, a code and the device id, the last sent under the key
 * "userDeviceId".
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    /**
     * Separate body carrying the OS version and model name; it uses snake_case keys, unlike the
     * outer class.
     */
    public static class Refresh {
        @SerializedName("os_version")
        @Expose
        public String osVersion;
        @SerializedName("model_name")
        @Expose
        public String modelName;
    }

    @SerializedName("loginId")
    @Expose
    public String loginId;
    @SerializedName("password")
    @Expose
    public String password;
    @SerializedName("code")
    @Expose
    public String code;
    @SerializedName("userDeviceId")
    @Expose
    public String deviceId;


}
