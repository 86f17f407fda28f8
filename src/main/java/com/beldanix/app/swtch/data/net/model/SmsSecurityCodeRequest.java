/*
 * Request bodies for the SMS security code steps: the base carries the phone number, and each
 * subclass adds its own fields, which Gson serializes together with the inherited one.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsSecurityCodeRequest {
  @Expose
  @SerializedName("phoneNumber")
  public String phoneNumber;

  public static class RequestSecurityCode extends SmsSecurityCodeRequest {
    @Expose
    @SerializedName("type")
    public Integer type;
  }

  public static class TestSecurityCode extends SmsSecurityCodeRequest {
    @Expose
    @SerializedName("securityCodeId")
    public String securityCodeId;

    @Expose
    @SerializedName("securityCode")
    public String securityCode;
  }
}
