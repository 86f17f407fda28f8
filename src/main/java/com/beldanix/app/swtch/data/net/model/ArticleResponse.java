/*
 * Maps a JSON body whose "list" array holds article entries. Gson fills the outer list and builds
 * one nested Article per element, matching each field by its @SerializedName key.
 */
package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class ArticleResponse {

    @SerializedName("list")
    @Expose
    public List<Article> list;

    public static class Article {

        @SerializedName("id")
        @Expose
        public String id;
        @SerializedName("url")
        @Expose
        public String url;
        @SerializedName("title")
        @Expose
        public String title;
        @SerializedName("description")
        @Expose
        public String description;
        @SerializedName("thumbnail")
        @Expose
        public String thumbnail;
        /**
         * Typed as a Joda DateTime, so the Gson instance reading this must know how to turn the
         * JSON value into one.
         */
        @SerializedName("lastModifiedAt")
        @Expose
        public DateTime lastModifiedAt;
        @SerializedName("newFlag")
        @Expose
        public Boolean newFlag;
    }
}
