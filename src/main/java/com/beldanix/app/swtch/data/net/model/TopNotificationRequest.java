/*
 * Request body with two string values; the second uses a snake_case JSON key, while the first uses
 * camelCase.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TopNotificationRequest {
  @Expose
  @SerializedName("lastCheckedAt")
  public String lastCheckedAt;

  @Expose
  @SerializedName("column_last_modified_at")
  public String columnLastModifiedAt;
}
