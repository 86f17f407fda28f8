/*
 * Declares the HTTP client surface of the app's backend as a Retrofit interface, so Retrofit
 * generates the implementation at runtime. Each method binds one absolute URL constant to a
 * request shape. Reads are GETs whose map entries become query parameters. Every other POST is
 * form-encoded from a field map, except registerUser, which sends a body object. Callers build a
 * parameter map, get back an unexecuted Call, and must execute or enqueue it themselves. Each
 * reply is parsed into a BaseResponse whose type argument, when given, names the payload class.
 */
package com.beldanix.app.swtch.data.net;

import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.AppUpdateResponse;
import com.beldanix.app.swtch.data.net.model.ArticleResponse;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BottleFeedingResponse;
import com.beldanix.app.swtch.data.net.model.BreastFeedingResponse;
import com.beldanix.app.swtch.data.net.model.ClifeAuthResponse;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;
import com.beldanix.app.swtch.data.net.model.GraphResponse;
import com.beldanix.app.swtch.data.net.model.GrowthGraphResponse;
import com.beldanix.app.swtch.data.net.model.GrowthListResponse;
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.data.net.model.PumpingListResponse;
import com.beldanix.app.swtch.data.net.model.PumpingPatternResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.SmsSecurityCodeResponse;
import com.beldanix.app.swtch.data.net.model.TopNotificationResponse;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;
import com.beldanix.app.swtch.data.net.model.UserRequest;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/**
 * Constants declared here are implicitly public static final. Annotation values must be
 * compile-time constants, which is why every endpoint lives in a String constant rather than being
 * built at runtime.
 */
public interface Api {

    /**
     * Every URL is absolute, so Retrofit uses it as is instead of resolving it against whatever
     * base URL the Retrofit instance was built with.
     */
    public static final String REGISTER = "https://api.nestling.example/v4/app/mobile/account/register";
    public static final String login_in = "https://api.nestling.example/v4/app/mobile/login/in";
    public static final String refresh_token = "https://api.nestling.example/v4/app/mobile/login/refresh";
    /**
     * Its counterpart clifeAuth returns a ClifeAuthResponse, unlike the token-returning login
     * calls above it.
     */
    public static final String clife_auth = "https://api.nestling.example/v4/app/mobile/clife/auth";

    // SMS
    public static final String sms_requestSecurityCode = "https://api.nestling.example/v4/app/mobile/sms/requestSecurityCode";
    /**
     * smsTestSecurityCode posts to this URL and gets an untyped BaseResponse, so callers see only
     * the wrapper fields, not a payload.
     */
    public static final String sms_testSecurityCode = "https://api.nestling.example/v4/app/mobile/sms/testSecurityCode";
    public static final String sms_register = "https://api.nestling.example/v4/app/mobile/sms/register";
    public static final String sms_resetPassword = "https://api.nestling.example/v4/app/mobile/sms/resetPassword";

    // Login
    public static final String login_out = "https://api.nestling.example/v4/app/mobile/login/out";

    // Account
    public static final String account_auth = "https://api.nestling.example/v4/app/mobile/account/auth";
    /**
     * profile_getItem is read with a GET, while update and delete of the profile are form POSTs to
     * the two URLs after it.
     */
    public static final String profile_getItem = "https://api.nestling.example/v4/app/mobile/account/profile/getItem";
    public static final String profile_update_record = "https://api.nestling.example/v4/app/mobile/account/profile/updateRecord";
    public static final String profile_del = "https://api.nestling.example/v4/app/mobile/account/profile/deleteRecord";

    /**
     * Both notifications_getList and notifications_scheduled deserialize into
     * NotificationResponse.List, so the two calls share one payload shape.
     */
    public static final String notifications_getList = "https://api.nestling.example/v4/app/mobile/account/notifications/getList";
    public static final String notifications_create = "https://api.nestling.example/v4/app/mobile/account/notifications/save";
    public static final String notifications_del = "https://api.nestling.example/v4/app/mobile/account/notifications/deleteRecord";
    public static final String notifications_get = "https://api.nestling.example/v4/app/mobile/account/notifications/get";
    public static final String notifications_scheduled = "https://api.nestling.example/v4/app/mobile/account/notifications/scheduled";

    /**
     * devices_register yields a DeviceResponse.Register, and devices_bind yields a
     * BaseResponse.Create; their methods are createDeviceCode and createDevice, in that order of
     * the constants.
     */
    public static final String devices_register = "https://api.nestling.example/v4/app/mobile/devices/register";
    public static final String devices_bind = "https://api.nestling.example/v4/app/mobile/devices/bind";
    public static final String devices_getList = "https://api.nestling.example/v4/app/mobile/devices/getList";
    public static final String devices_del = "https://api.nestling.example/v4/app/mobile/devices/del";
    public static final String devices_update = "https://api.nestling.example/v4/app/mobile/devices/update";

    /**
     * Of the pattern URLs, getList and data each have a method below, returning a
     * PumpingPatternResponse list and a single item respectively.
     */
    public static final String devices_patterns_getList = "https://api.nestling.example/v4/app/mobile/devices/patterns/getList";
    public static final String devices_patterns_image = "https://api.nestling.example/v4/app/mobile/devices/patterns/image";
    public static final String devices_patterns_data = "https://api.nestling.example/v4/app/mobile/devices/patterns/data";

    // Baby
    public static final String baby_getList = "https://api.nestling.example/v4/app/mobile/babies/getList";
    /**
     * baby_save and baby_update hold the same URL, so creating and updating a baby reach one
     * server endpoint.
     */
    public static final String baby_save = "https://api.nestling.example/v4/app/mobile/babies/save";
    public static final String baby_update = "https://api.nestling.example/v4/app/mobile/babies/save";

    public static final String baby_delete = "https://api.nestling.example/v4/app/mobile/babies/del";

    /**
     * Each record kind (breast feeding, bottle feeding, growth, pumping) follows the same five-URL
     * pattern of getList, getItem, createRecord, updateRecord and deleteRecord.
     */
    public static final String breastFeeding_getList = "https://api.nestling.example/v4/app/mobile/records/breastFeeding/getList";
    public static final String breastFeeding_getItem = "https://api.nestling.example/v4/app/mobile/records/breastFeeding/getItem";
    public static final String breastFeeding_create = "https://api.nestling.example/v4/app/mobile/records/breastFeeding/createRecord";
    public static final String breastFeeding_update = "https://api.nestling.example/v4/app/mobile/records/breastFeeding/updateRecord";
    public static final String breastFeeding_del = "https://api.nestling.example/v4/app/mobile/records/breastFeeding/deleteRecord";

    public static final String bottleFeeding_getList = "https://api.nestling.example/v4/app/mobile/records/bottleFeeding/getList";
    public static final String bottleFeeding_getItem = "https://api.nestling.example/v4/app/mobile/records/bottleFeeding/getItem";
    public static final String bottleFeeding_create = "https://api.nestling.example/v4/app/mobile/records/bottleFeeding/createRecord";
    public static final String bottleFeeding_update = "https://api.nestling.example/v4/app/mobile/records/bottleFeeding/updateRecord";
    public static final String bottleFeeding_del = "https://api.nestling.example/v4/app/mobile/records/bottleFeeding/deleteRecord";
    /**
     * Graph URLs sit under records/graph rather than under each record kind's own path.
     */
    public static final String graph_bottleFeeding = "https://api.nestling.example/v4/app/mobile/records/graph/bottleFeeding";

    public static final String growth_getList = "https://api.nestling.example/v4/app/mobile/records/growth/getList";
    public static final String growth_getItem = "https://api.nestling.example/v4/app/mobile/records/growth/getItem";
    public static final String growth_create = "https://api.nestling.example/v4/app/mobile/records/growth/createRecord";
    public static final String growth_update = "https://api.nestling.example/v4/app/mobile/records/growth/updateRecord";
    public static final String growth_del = "https://api.nestling.example/v4/app/mobile/records/growth/deleteRecord";
    public static final String graph_growth = "https://api.nestling.example/v4/app/mobile/records/graph/growth";

    public static final String pumping_getList = "https://api.nestling.example/v4/app/mobile/records/pumping/getList";
    public static final String pumping_getItem = "https://api.nestling.example/v4/app/mobile/records/pumping/getItem";
    public static final String pumping_create = "https://api.nestling.example/v4/app/mobile/records/pumping/createRecord";
    public static final String pumping_update = "https://api.nestling.example/v4/app/mobile/records/pumping/updateRecord";
    public static final String pumping_del = "https://api.nestling.example/v4/app/mobile/records/pumping/deleteRecord";
    public static final String graph_pumping = "https://api.nestling.example/v4/app/mobile/records/graph/pumping";

    // Resources
    public static final String articles_getList = "https://api.nestling.example/v4/app/mobile/articles/getList";

    /**
     * This is the only constant on a different host from the rest, so any host-level change to the
     * others does not reach it.
     */
    public static final String apk_update = "https://api.clife.cn/v1/app/cms/app/upgrade/get";

    /**
     * The UserRequest.Create body is serialized by whichever converter the Retrofit instance was
     * built with; the raw BaseResponse leaves any payload untyped.
     */
    @POST(REGISTER)
    Call<BaseResponse> registerUser(@Body UserRequest.Create userCreate);

    @FormUrlEncoded
    @POST(login_in)
    Call<BaseResponse<AccessTokenResponse>> login(@FieldMap Map<String, Object> params);

    /**
     * Same shape and return type as login, so one AccessTokenResponse handler can serve both a
     * fresh login and a refresh.
     */
    @FormUrlEncoded
    @POST(refresh_token)
    Call<BaseResponse<AccessTokenResponse>> refreshToken(@FieldMap Map<String, Object> params);

    /**
     * Like every form POST here, an empty map still sends a valid request with an empty body.
     */
    @FormUrlEncoded
    @POST(clife_auth)
    Call<BaseResponse<ClifeAuthResponse>> clifeAuth(@FieldMap Map<String, Object> params);

    /*
    SMS
     */
    @FormUrlEncoded
    @POST(sms_requestSecurityCode)
    Call<BaseResponse<SmsSecurityCodeResponse>> smsRequestSecurityCode(@FieldMap Map<String, Object> params);

    /**
     * No space before the method name, but the signature is the same raw-BaseResponse form POST as
     * the two that follow.
     */
    @FormUrlEncoded
    @POST(sms_testSecurityCode)
    Call<BaseResponse>smsTestSecurityCode(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(sms_register)
    Call<BaseResponse>smsRegister(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(sms_resetPassword)
    Call<BaseResponse>smsResetPassword(@FieldMap Map<String, Object> params);

    /*
    Login
     */
    @FormUrlEncoded
    @POST(login_out)
    Call<BaseResponse> logout(@FieldMap Map<String, Object> params);

    /*
    Account
     */
    @FormUrlEncoded
    @POST(account_auth)
    Call<BaseResponse> updatePassword(@FieldMap Map<String, Object> params);

    @GET(profile_getItem)
    Call<BaseResponse<UserProfileResponse>> getProfile(@QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(profile_update_record)
    Call<BaseResponse> updateProfile(@FieldMap Map<String, Object> params);

    /**
     * Posts to profile_del, so despite its name this method removes the account profile record
     * server-side.
     */
    @FormUrlEncoded
    @POST(profile_del)
    Call<BaseResponse> withdrawAccount(@FieldMap Map<String, Object> params);

    /**
     * Returns the nested NotificationResponse.List type, not the outer NotificationResponse.
     */
    @GET(notifications_getList)
    Call<BaseResponse<NotificationResponse.List>> getNotifications(@QueryMap Map<String, Object> params);

    @GET(notifications_get)
    Call<BaseResponse<TopNotificationResponse>> getTopNotification(@QueryMap Map<String, Object> params);

    /**
     * Posts to notifications_create, whose URL path ends in save.
     */
    @FormUrlEncoded
    @POST(notifications_create)
    Call<BaseResponse> createNotification(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(notifications_del)
    Call<BaseResponse> deleteNotification(@FieldMap Map<String, Object> params);

    @GET(notifications_scheduled)
    Call<BaseResponse<NotificationResponse.List>> getScheduledNotifications(@QueryMap Map<String, Object> params);

    /**
     * Posts to devices_register and returns DeviceResponse.Register, which the method name calls a
     * device code.
     */
    @FormUrlEncoded
    @POST(devices_register)
    Call<BaseResponse<DeviceResponse.Register>> createDeviceCode(@FieldMap Map<String, Object> params);

    /**
     * Posts to devices_bind and returns BaseResponse.Create, the same payload type createBaby
     * returns.
     */
    @FormUrlEncoded
    @POST(devices_bind)
    Call<BaseResponse<BaseResponse.Create>> createDevice(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(devices_del)
    Call<BaseResponse> deleteDevice(@FieldMap Map<String, Object> params);

    @GET(devices_getList)
    Call<BaseResponse<DeviceResponse.List>> getDevices(@QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(devices_update)
    Call<BaseResponse> updateDevice(@FieldMap Map<String, Object> params);

    /**
     * Lists patterns from devices_patterns_getList; getDevicePatternInfo below fetches one pattern
     * from the data URL.
     */
    @GET(devices_patterns_getList)
    Call<BaseResponse<PumpingPatternResponse.List>> getDevicePatterns(@QueryMap Map<String, Object> params);

    /**
     * Maps to devices_patterns_data, not devices_patterns_image, and yields
     * PumpingPatternResponse.Get.
     */
    @GET(devices_patterns_data)
    Call<BaseResponse<PumpingPatternResponse.Get>> getDevicePatternInfo(@QueryMap Map<String, Object> params);

    /*
    Baby
     */
    @GET(baby_getList)
    Call<BaseResponse<BabyListResponse>> getBabies(@QueryMap Map<String, Object> params);

    /**
     * Returns BaseResponse.Create, while updateBaby on the same URL returns a raw BaseResponse;
     * the response type, not the URL, is the only difference between the two declarations.
     */
    @FormUrlEncoded
    @POST(baby_save)
    Call<BaseResponse<BaseResponse.Create>> createBaby(@FieldMap Map<String, Object> params);

    /**
     * Shares baby_save with createBaby, so which record the server changes depends only on the
     * fields the caller puts in the map.
     */
    @FormUrlEncoded
    @POST(baby_save)
    Call<BaseResponse> updateBaby(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(baby_delete)
    Call<BaseResponse> deleteBaby(@FieldMap Map<String, Object> params);

    /**
     * Articles come back as a single ArticleResponse payload, not a nested List type.
     */
    @GET(articles_getList)
    Call<BaseResponse<ArticleResponse>> getArticles(@QueryMap Map<String, Object> params);

    /**
     * Breast and bottle feeding use nested List and Get payload types, while growth and pumping
     * below use separate top-level List and Record classes.
     */
    @GET(breastFeeding_getList)
    Call<BaseResponse<BreastFeedingResponse.List>> getBreastFeedings(@QueryMap Map<String, Object> params);

    @GET(breastFeeding_getItem)
    Call<BaseResponse<BreastFeedingResponse.Get>> getBreastFeeding(@QueryMap Map<String, Object> params);

    /**
     * Create, update and delete for each record kind return a raw BaseResponse, so success must be
     * read from the wrapper rather than from a payload.
     */
    @FormUrlEncoded
    @POST(breastFeeding_create)
    Call<BaseResponse> createBreastFeeding(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(breastFeeding_update)
    Call<BaseResponse> updateBreastFeeding(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(breastFeeding_del)
    Call<BaseResponse> deleteBreastFeeding(@FieldMap Map<String, Object> params);

    /**
     * Same GET-with-query-map pattern as getBreastFeedings, with bottle-feeding payload types.
     */
    @GET(bottleFeeding_getList)
    Call<BaseResponse<BottleFeedingResponse.List>> getBottleFeedings(@QueryMap Map<String, Object> params);

    @GET(bottleFeeding_getItem)
    Call<BaseResponse<BottleFeedingResponse.Get>> getBottleFeeding(@QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(bottleFeeding_create)
    Call<BaseResponse> createBottleFeeding(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(bottleFeeding_update)
    Call<BaseResponse> updateBottleFeeding(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(bottleFeeding_del)
    Call<BaseResponse> deleteBottleFeeding(@FieldMap Map<String, Object> params);

    /**
     * Parses into GraphResponse.BottleFeedingList; the pumping graph reuses GraphResponse with a
     * PumpingList member, while growth has its own GrowthGraphResponse.
     */
    @GET(graph_bottleFeeding)
    Call<BaseResponse<GraphResponse.BottleFeedingList>> getBottleFeedingGraph(@QueryMap Map<String, Object> params);

    /**
     * Growth records are read through GrowthListResponse and GrowthRecordResponse rather than
     * nested types.
     */
    @GET(growth_getList)
    Call<BaseResponse<GrowthListResponse>> getGrowthRecords(@QueryMap Map<String, Object> params);

    @GET(growth_getItem)
    Call<BaseResponse<GrowthRecordResponse>> getGrowthRecord(@QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(growth_create)
    Call<BaseResponse> createGrowthRecord(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(growth_update)
    Call<BaseResponse> updateGrowthRecord(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(growth_del)
    Call<BaseResponse> deleteGrowthRecord(@FieldMap Map<String, Object> params);

    /**
     * Uses GrowthGraphResponse, not a member of GraphResponse like the feeding and pumping graphs.
     */
    @GET(graph_growth)
    Call<BaseResponse<GrowthGraphResponse>> getGrowthGraph(@QueryMap Map<String, Object> params);

    /**
     * Pumping records follow the growth layout of separate list and record response classes.
     */
    @GET(pumping_getList)
    Call<BaseResponse<PumpingListResponse>> getPumpingRecords(@QueryMap Map<String, Object> params);

    @GET(pumping_getItem)
    Call<BaseResponse<PumpingRecordResponse>> getPumpingRecord(@QueryMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(pumping_create)
    Call<BaseResponse> createPumpingRecord(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(pumping_update)
    Call<BaseResponse> updatePumpingRecord(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST(pumping_del)
    Call<BaseResponse> deletePumpingRecord(@FieldMap Map<String, Object> params);

    /**
     * Returns GraphResponse.PumpingList from the graph_pumping URL.
     */
    @GET(graph_pumping)
    Call<BaseResponse<GraphResponse.PumpingList>> getPumpingGraph(@QueryMap Map<String, Object> params);

    /**
     * Goes to apk_update on its separate host, yet still expects the same BaseResponse wrapper
     * around an AppUpdateResponse. As with every method here, the returned Call can be executed
     * only once; a retry needs clone().
     */
    @GET(apk_update)
    Call<BaseResponse<AppUpdateResponse>> getApkUpdate(@QueryMap Map<String, Object> params);
}
