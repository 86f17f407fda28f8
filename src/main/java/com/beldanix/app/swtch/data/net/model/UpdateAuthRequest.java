/*
 * Gson request body carrying a login id together with new and old passwords under camelCase keys.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateAuthRequest {
  @Expose
  @SerializedName("loginId")
  public String loginId;
  @Expose
  @SerializedName("password")
  public String password;
  @Expose
  @SerializedName("oldPassword")
  public String oldPassword;
}
