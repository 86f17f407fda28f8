/*
 * Profile as read from the server. The unit fields are Types enums, so each JSON id maps to a
 * constant only when the matching Types Serializer is registered with Gson. updatedAt stays a raw
 * string and is not parsed into a date.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserProfileResponse {
  @Expose
  @SerializedName("id")
  public String id;
  @Expose
  @SerializedName("age")
  public Integer age;
  @Expose
  @SerializedName("country")
  public String country;
  @Expose
  @SerializedName("loginId")
  public String loginId;
  @Expose
  @SerializedName("showLoginId")
  public Boolean showLoginId;
  @Expose
  @SerializedName("loginIdEditable")
  public Boolean loginIdEditable;
  @Expose
  @SerializedName("weightUnit")
  public Types.WeightUnit weightUnit;
  @Expose
  @SerializedName("heightUnit")
  public Types.HeightUnit heightUnit;
  @Expose
  @SerializedName("quantityUnit")
  public Types.QuantityUnit quantityUnit;
  @Expose
  @SerializedName("updatedAt")
  public String updatedAt;
}
