/*
 * Base for list replies that adds the item count to the fields BaseResponse holds.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 一覧取得レスポンスで共通の要素を持つ
 */
public class ListBaseResponse extends BaseResponse {
    @SerializedName("count")
    @Expose
    public Integer count;
}
