/*
 * Gson model for a growth chart reply: country, unit codes and gender at the top, then a list of
 * points, each with the measured height and weight, the standard minimum and maximum for each, and
 * image file names. Every field is a boxed type or a list, so any key missing from the JSON stays
 * null.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GrowthGraphResponse {
    @SerializedName("country")
    @Expose
    public String country;
    @SerializedName("heightUnit")
    @Expose
    public Integer heightUnit;
    @SerializedName("weightUnit")
    @Expose
    public Integer weightUnit;
    @SerializedName("gender")
    @Expose
    public Integer gender;
    @SerializedName("values")
    @Expose
    public List<Value> values;

    /**
     * One point on the chart, keyed by its month value.
     */
    public static class Value {
        @SerializedName("month")
        @Expose
        public Integer month;
        @SerializedName("height")
        @Expose
        public Float height;
        @SerializedName("weight")
        @Expose
        public Float weight;
        @SerializedName("stdMinHeight")
        @Expose
        public Float stdMinHeight;
        @SerializedName("stdMinWeight")
        @Expose
        public Float stdMinWeight;
        @SerializedName("stdMaxHeight")
        @Expose
        public Float stdMaxHeight;
        @SerializedName("stdMaxWeight")
        @Expose
        public Float stdMaxWeight;
        @SerializedName("imageFileNames")
        @Expose
        public List<String> imageFileNames;
    }
}
