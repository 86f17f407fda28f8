/*
 * Gson wrapper whose "list" key holds the growth records; the field stays null when the key is
 * absent.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GrowthListResponse {
    @SerializedName("list")
    @Expose
    public ArrayList<GrowthRecordResponse> list;
}
