package com.beldanix.app.swtch.data.net.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these private fields directly by reflection, so the setters play no part in
 * deserialization.
 */
public class AppUpdateResponse {

    @SerializedName("appPackage")
    @Expose
    private String appPackage;
    @SerializedName("appName")
    @Expose
    private String appName;
    @SerializedName("appSign")
    @Expose
    private String appSign;
    /**
     * This is a primitive int, so it reads 0 when the payload omits it. Unlike externalVersion,
     * which is free text, this is the version value that can be compared numerically.
     */
    @SerializedName("mainVersion")
    @Expose
    private int mainVersion;
    @SerializedName("externalVersion")
    @Expose
    private String externalVersion;
    @SerializedName("releaseNote")
    @Expose
    private String releaseNote;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * The digest is stored exactly as received and may be null. Comparing it with a computed
     * digest is up to the caller.
     */
    @SerializedName("fileMd5")
    @Expose
    private String fileMd5;
    /**
     * Also a primitive, so a missing status cannot be told apart from 0.
     */
    @SerializedName("status")
    @Expose
    private int status;

    /**
     * @return The appPackage
     */
    public String getAppPackage() {
        return appPackage;
    }

    /**
     * @param appPackage The appPackage
     */
    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    /**
     * @return The appName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * @param appName The appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * @return The appSign
     */
    public String getAppSign() {
        return appSign;
    }

    /**
     * @param appSign The appSign
     */
    public void setAppSign(String appSign) {
        this.appSign = appSign;
    }

    /**
     * @return The mainVersion
     */
    public int getMainVersion() {
        return mainVersion;
    }

    /**
     * @param mainVersion The mainVersion
     */
    public void setMainVersion(int mainVersion) {
        this.mainVersion = mainVersion;
    }

    /**
     * @return the externalVersion
     * */
    public String getExternalVersion() {
        return externalVersion;
    }

    /**
     * @param externalVersion The externalVersion
     */
    public void setExternalVersion(String externalVersion) {
        this.externalVersion = externalVersion;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    /**
     * @return The url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url The url
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return The fileMd5
     */
    public String getFileMd5() {
        return fileMd5;
    }

    /**
     * @param fileMd5 The fileMd5
     */
    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    /**
     * @return The status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status The status
     */
    public void setStatus(int status) {
        this.status = status;
    }
}
