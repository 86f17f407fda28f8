/*
 * Groups the reply shapes for two charts, pumping and bottle feeding, as nested classes; the outer
 * class holds no state of its own. Each list type holds an array of per-period values plus totals
 * and the start and end of the whole range. Each value carries its own week and date span. Numbers
 * are boxed Float or Integer, so a key missing from the JSON leaves null rather than zero.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class GraphResponse {
    /**
     * Sums are kept separately for the left side, the right side and both together; nothing here
     * computes one from the others.
     */
    public static class PumpingList {
        @SerializedName("list")
        @Expose
        public List<PumpingValue> list;
        @SerializedName("quantityUnit")
        @Expose
        public Integer quantityUnit;
        @SerializedName("week")
        @Expose
        public Integer week;
        @SerializedName("leftQuantitySum")
        @Expose
        public Float leftQuantitySum;
        @SerializedName("rightQuantitySum")
        @Expose
        public Float rightQuantitySum;
        @SerializedName("totalQuantitySum")
        @Expose
        public Float totalQuantitySum;
        @SerializedName("startDate")
        @Expose
        public DateTime startDate;
        @SerializedName("endDate")
        @Expose
        public DateTime endDate;
    }

    public static class PumpingValue {
        @SerializedName("week")
        @Expose
        public Integer week;
        @SerializedName("startDate")
        @Expose
        public DateTime startDate;
        @SerializedName("endDate")
        @Expose
        public DateTime endDate;
        /**
         * Each side has both a quantity and a matching quantitySum field, both taken as sent.
         */
        @SerializedName("leftQuantity")
        @Expose
        public Float leftQuantity;
        @SerializedName("leftQuantitySum")
        @Expose
        public Float leftQuantitySum;
        @SerializedName("rightQuantity")
        @Expose
        public Float rightQuantity;
        @SerializedName("rightQuantitySum")
        @Expose
        public Float rightQuantitySum;
        @SerializedName("totalQuantity")
        @Expose
        public Float totalQuantity;
        @SerializedName("totalQuantitySum")
        @Expose
        public Float totalQuantitySum;
    }

    public static class BottleFeedingList {
        /**
         * The JSON key is "list", but the Java field is named values, so code reading this type
         * must use values.
         */
        @SerializedName("list")
        @Expose
        public List<BottleFeedingValue> values;
        @SerializedName("quantityUnit")
        @Expose
        public Integer quantityUnit;
        @SerializedName("month")
        @Expose
        public Integer month;
        @SerializedName("week")
        @Expose
        public Integer week;
        /**
         * Held as an Integer, unlike startDate and endDate, which are DateTime values.
         */
        @SerializedName("date")
        @Expose
        public Integer date;
        @SerializedName("quantitySum")
        @Expose
        public Float quantitySum;
        @SerializedName("startDate")
        @Expose
        public DateTime startDate;
        @SerializedName("endDate")
        @Expose
        public DateTime endDate;
    }

    public static class BottleFeedingValue {
        @SerializedName("week")
        @Expose
        public Integer week;
        @SerializedName("startDate")
        @Expose
        public DateTime startDate;
        @SerializedName("endDate")
        @Expose
        public DateTime endDate;
        @SerializedName("quantity")
        @Expose
        public Float quantity;
        @SerializedName("quantitySum")
        @Expose
        public Float quantitySum;
    }
}
