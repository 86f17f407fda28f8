/*
 * Generic envelope pairing a numeric result code with a payload of type T; the nested Create can
 * stand in as T for replies that carry only a new record's id.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {
    @SerializedName("code")
    @Expose
    public int code;

    @SerializedName("data")
    @Expose
    public T data;

    public static class Create {
        @SerializedName("id")
        @Expose
        public String id;
    }
}
