/*
 * Request body that pairs a security code identifier with a password, both sent as strings.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SmsUpdateRequest {
  @Expose
  @SerializedName("securityCodeId")
  public String securityCodeId;

  @Expose
  @SerializedName("password")
  public String password;
}
