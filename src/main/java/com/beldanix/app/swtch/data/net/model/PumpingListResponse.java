/*
 * Gson wrapper whose "list" key holds the pumping records; the field stays null when the key is
 * absent.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PumpingListResponse {
    @SerializedName("list")
    @Expose
    public ArrayList<PumpingRecordResponse> list;
}
