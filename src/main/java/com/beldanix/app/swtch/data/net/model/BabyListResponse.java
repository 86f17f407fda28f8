/*
 * Wraps the "babies" JSON array, with each element becoming a BabyResponse; the field stays null
 * if the key is missing.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BabyListResponse {
    @SerializedName("babies")
    @Expose
    public ArrayList<BabyResponse> babies;
}
