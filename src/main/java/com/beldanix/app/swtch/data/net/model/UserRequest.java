/*
 * Credentials body with snake_case JSON keys, unlike the camelCase of UpdateAuthRequest; Create
 * declares no fields of its own, so it serializes with the same keys.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserRequest {
  @Expose
  @SerializedName("password")
  public String password;
  @Expose
  @SerializedName("login_id")
  public String loginId;
  @Expose
  @SerializedName("app_id")
  public String appId;

  public static class Create extends UserRequest {
  }
}
