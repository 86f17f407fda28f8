/*
 * Profile update body whose unit fields are plain Integers, unlike UserProfileResponse, which
 * declares the Types enums, so callers set the numeric value themselves.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfileRequest {
  @Expose
  @SerializedName("age")
  public Integer age;
  @Expose
  @SerializedName("country")
  public String country;

  @Expose
  @SerializedName("weightUnit")
  public Integer weightUnit;

  @Expose
  @SerializedName("heightUnit")
  public Integer heightUnit;
  @Expose
  @SerializedName("quantityUnit")
  public Integer quantityUnit;
}
