/*
 * Request body for a notification setting: a time string, integer timing and event type codes, a
 * repeat flag and a local date-time. Create adds no fields of its own.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class NotificationRequest {
    @SerializedName("time")
    @Expose
    public String time;
    @SerializedName("timingType")
    @Expose
    public Integer timingType;
    @SerializedName("eventType")
    @Expose
    public Integer eventType;
    @SerializedName("repeatFlag")
    @Expose
    public Boolean repeatFlag;
    @SerializedName("localDatetime")
    @Expose
    public DateTime localDatetime;

    public static class Create extends NotificationRequest {

    }
}
