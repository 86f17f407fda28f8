/*
 * Holds the token pair a token endpoint returns, keeping each token's expiry as the raw string
 * from the JSON instead of a parsed date.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccessTokenResponse {

    @SerializedName("token")
    @Expose
    public String token;
    @SerializedName("refreshToken")
    @Expose
    public String refreshToken;
    @SerializedName("expiryTime")
    @Expose
    public String expiryTime;
    @SerializedName("refreshExpiryTime")
    @Expose
    public String refreshExpiryTime;
}
