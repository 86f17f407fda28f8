/*
 * Response to an SMS security code request, giving the code's identifier and when it expires.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class SmsSecurityCodeResponse {
  @Expose
  @SerializedName("securityCodeId")
  public String securityCodeId;
  
  @Expose
  @SerializedName("expiryTime")
  public DateTime expiryTime;
}
