/*
 * Wraps the Retrofit Api with one public method per server call. Each method builds a query-option
 * map from appId, a timestamp, the stored access token for logged-in calls and any public fields
 * that beanToMap copies from a request bean, then enqueues the call with a handler that reports to
 * an ApiCallback. ResponseHandler turns network failures, HTTP codes of 400 and above, and nonzero
 * body codes into onError; on code 200010208 it refreshes the token and resends the failed call,
 * using two static fields shared by every handler. CachedResponseHandler, used by the list and
 * graph reads, stores each successful body in a per-user file and serves it when the network
 * fails. RetryResponseHandler, used by the four create calls, saves a request that failed on the
 * network to a per-user file and reports success. promise adapts this callback style to a
 * jdeferred Promise.
 */
package com.beldanix.app.swtch.data.net;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.AppUpdateResponse;
import com.beldanix.app.swtch.data.net.model.ArticleResponse;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BottleFeedingRequest;
import com.beldanix.app.swtch.data.net.model.BottleFeedingResponse;
import com.beldanix.app.swtch.data.net.model.BreastFeedingRequest;
import com.beldanix.app.swtch.data.net.model.BreastFeedingResponse;
import com.beldanix.app.swtch.data.net.model.ClifeAuthResponse;
import com.beldanix.app.swtch.data.net.model.DeviceRequest;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;
import com.beldanix.app.swtch.data.net.model.GraphResponse;
import com.beldanix.app.swtch.data.net.model.GrowthGraphResponse;
import com.beldanix.app.swtch.data.net.model.GrowthListResponse;
import com.beldanix.app.swtch.data.net.model.GrowthRecordRequest;
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.data.net.model.NotificationRequest;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.data.net.model.PumpingListResponse;
import com.beldanix.app.swtch.data.net.model.PumpingPatternResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordRequest;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.SmsSecurityCodeRequest;
import com.beldanix.app.swtch.data.net.model.SmsSecurityCodeResponse;
import com.beldanix.app.swtch.data.net.model.SmsUpdateRequest;
import com.beldanix.app.swtch.data.net.model.TopNotificationRequest;
import com.beldanix.app.swtch.data.net.model.TopNotificationResponse;
import com.beldanix.app.swtch.data.net.model.UpdateAuthRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;
import com.beldanix.app.swtch.data.net.model.UserRequest;
import com.beldanix.app.swtch.utils.DateTimeUtils;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

import okhttp3.Request;

import okio.Buffer;

import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Invocation;
import retrofit2.Response;

/**
 * 处理流程：
 * 1、ResponseHandler类，通用的处理请求响应结果，包括 HTTP网络问题、服务器问题、服务器内部业务问题。
 * 将这些问题类型，统一用错误消息来回调给 ApiCallback<T>
 * 2、ApiCallback<T> 回调操作，包含 onSucceed 和 onError 两个回调方法，处理 成功和失败 两种结果。
 */
public class APIManager {

    static final String TAG = "APIManager";
    /**
     * Built once in the constructor by HttpServiceGenerator.createApi, and every request method
     * enqueues through it, so a manager is usable as soon as it is constructed.
     */
    private Api api;
    /**
     * Used for string resources in error messages and for the SharedPrefUtil lookups of login data
     * and user info that the nested handlers make through their manager field.
     */
    private Context context;

    public APIManager(Context context) {
        this.context = context;
        api = HttpServiceGenerator.createApi(context);
    }

    /**
     * 退出登录---删除本地数据
     */
    public void requireLogOut() {
        // Only local login data is removed and no server call is made. logout, by contrast, asks
        // the server first and clears the same data only after a zero body code.
        SharedPrefUtil.deleteLoginData(this.context);
    }

    /**
     * 对 Response<T> 封装的 Callback，实现请求结果通用处理--------------------------------------------------------------------
     *
     * @param <T> Response.body 的类型
     */
    private static class ResponseHandler<T extends BaseResponse> implements Callback<T> {
        /**
         * May be null, as in the token-refresh handler. Every delivery checks for null first, so a
         * handler without a callback only logs.
         */
        ApiCallback<T> callback;
        /**
         * Gives the static nested handlers the context they need for text and user lookups, and
         * the refreshToken call they make on code 200010208.
         */
        APIManager manager;

        ResponseHandler(APIManager manager, ApiCallback<T> callback) {
            this.manager = manager;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            t.printStackTrace();
            Log.d("ysk-ok", "onFailure-1>" + t.getMessage());
            // Any failure before a reply arrives reports code "-1" with the localized
            // connection-failure text. The cached and retry subclasses override this and report a
            // null code or a success instead.
            if (callback != null) {
                callback.onError("-1", manager.context.getText(R.string.connecting_network_failed).toString());
            }
        }

        @Override
        public void onResponse(final Call<T> call, Response<T> response) {
            T body;
            String errorMessage = "";
            // A null Response stops here with code "-1", the same code a network failure gets, so
            // a caller cannot tell the two cases apart by code.
            if(response == null){
                if (callback != null) {
                    callback.onError("-1","后台服务器异常，响应体为空。");
                }
                Log.d("ysk-ok", "onError -->  errorCode = "+-1+" <-> 后台服务器异常，响应体为空。");
                return;
            }
            // Any HTTP status of 400 or above reports the status itself as the code, and the body
            // is not read. For example, a 503 becomes onError("503", ...). Lower statuses go on to
            // the body's own code.
            if (response.code() >= 400) {
                if (callback != null) {
                    callback.onError(String.valueOf(response.code()), "后台服务器异常，响应码异常。");
                }
                Log.d("ysk-ok", "onError -->  errorCode = "+response.code()+" <-> 后台服务器异常，响应码异常。");
                return;
            }
            body = response.body();
            // The body's code, not the HTTP status, decides success: a 200 reply with code 0 goes
            // to onSucceed, and any other code goes to onError.
            if (body.code == 0) { //成功响应
                if (callback != null) {
                    callback.onSucceed(body);
                }
            } else { //后台服务返回失败消息
                // 消息未登录或已失效，尝试进行本地数据刷新 AccessToken
                if (body.code == 200010208) {
                    // The static fields keep this handler and call so that the refresh handler
                    // below can resend them. Each 200010208 reply overwrites them, so a refresh
                    // that finishes resends whichever call was stored last.
                    copyResponseHandler = this;
                    copyCall = call;
                    // The refresh handler has no ApiCallback, so super.onResponse only logs
                    // problems with the refresh reply. The override then acts on the refresh code
                    // itself.
                    manager.refreshToken(new ResponseHandler<BaseResponse<AccessTokenResponse>>(manager, null) {
                        @Override
                        public void onResponse(Call<BaseResponse<AccessTokenResponse>> tCall, Response<BaseResponse<AccessTokenResponse>> response) {
                            // The generic checks run first. A refresh reply with a null body
                            // returns below without resending or logging out, which leaves the
                            // original call unanswered beyond its onError.
                            super.onResponse(tCall, response);
                            BaseResponse<AccessTokenResponse> refreshBody = response.body();
                            if (refreshBody == null) {
                                return;
                            }
                            if (refreshBody.code == 0) {
                                saveToken(refreshBody.data);
                                // A Retrofit Call can be executed only once, so a clone is
                                // enqueued. It goes back to the same handler and so to the same
                                // ApiCallback, which may then receive a second result for one
                                // logical request.
                                copyCall.clone().enqueue(copyResponseHandler);
                                Log.d("ysk-ok","Token 刷新后 重发上次请求");
                            } else if (refreshBody.code == 200010209) {
                                // 本地 Token 刷新失败，需要再次登录
                                SharedPrefUtil.deleteLoginData(Utils.getApp());
                                // Stored login data is deleted first, then every activity is
                                // closed and the login selection screen is started. This leaves
                                // the app on that screen with no session.
                                ActivityUtils.finishAllActivities();
                                // 进入登录界面
                                ActivityUtils.startActivity(LoginSelectActivity.class);
                            }
                        }
                    });

                }
                // onError fires even for 200010208, while the refresh is still running. For that
                // code the message stays empty; other codes get their text from HttpMsg.getMsg.
                if (callback != null) {
                    if (body.code != 200010208) {
                        errorMessage = HttpMsg.getMsg(body.code);
                    }
                    callback.onError(String.valueOf(body.code), errorMessage);
                    Log.d("ysk-ok", "onError code->"+body.code+"<> msg ->"+errorMessage);
                }
            }
        }
    }

    // 存储用于刷新 Token 后的重发该请求---------------------------------------
    private static ResponseHandler copyResponseHandler;
    /**
     * These fields are raw-typed and static, so a single pair is shared by all APIManager
     * instances and all handlers. They are read back only in the refresh handler's success branch.
     */
    private static Call copyCall;

    /**
     * 成功响应写入本地缓存，网络失败时读取本地缓存
     *
     * @param bCallback 带有业务回调方法的实体
     * @param dummy     用以判断响应实体 T 的 class 类型
     */
    private static class CachedResponseHandler<T extends BaseResponse> extends ResponseHandler<T> {
        /**
         * dummy is not read: cached text is parsed to the body type of the Api method. Cache files
         * are chosen by user id and the request's url string, so without a logged-in user id
         * nothing is cached or read.
         */
        private T dummy;

        CachedResponseHandler(APIManager manager, T dummy, ApiCallback<T> bCallback) {
            super(manager, bCallback);
            this.dummy = dummy;
        }

        /**
         * The request's url string without the time stamp and the token, which change from one
         * request to the next: a read finds a write only when this string is identical.
         */
        private static String cacheKey(Call<?> call) {
            // For example, a query of babyId=b1&pageIndex=0&timestamp=17&accessToken=x gives a key
            // ending in babyId=b1&pageIndex=0, which is the same for every later request with
            // those parameters. removeAllQueryParameters drops every occurrence of each name.
            return call.request().url().newBuilder().removeAllQueryParameters("timestamp")
                    .removeAllQueryParameters("accessToken").build().toString();
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // The cache is checked first. So on a network failure the callback gets either
            // onSucceed with cached data or one onError with a null code.
            t.printStackTrace();
            Log.d("ysk-ok", "onFailure-2>" + t.getMessage());
            // User info is read at the moment of failure, so the cache that is looked up belongs
            // to whichever user id is stored then.
            SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(manager.context);
            if (userInfo != null && userInfo.id != null) {
                // onResponse derives the cache key the same way (cacheKey).
                String url = cacheKey(call);

                File file = LocalFileUtil.getReadCacheFileForUser(manager.context, userInfo.id, url);
                // A null file or null text counts as a miss and falls through to the null-code
                // error at the end.
                if (file != null) {
                    String responseBody = LocalFileUtil.readAsString(file);
                    if (responseBody != null) {
                        Log.d("API-Cache", "read cache: " + responseBody);
                        Gson gson = HttpServiceGenerator.getGsonParser();
                        try {
                            // Cached text that fails to parse counts as a miss, and the code falls
                            // through to the null-code error. It is read as the body type the Api
                            // method declares, so data gets its model class.
                            Type type = ((ParameterizedType) call.request().tag(Invocation.class).method()
                                    .getGenericReturnType()).getActualTypeArguments()[0];
                            // The Api method returns Call of some body type, so
                            // getActualTypeArguments()[0] is that body type, for example
                            // BaseResponse<GrowthListResponse> for getGrowthRecords. Retrofit's
                            // Invocation tag on the request supplies the method.
                            T obj = gson.fromJson(responseBody, type);
                            if (callback != null) {
                                callback.onSucceed(obj);
                            }
                            // Returning here skips the error below, so a cache hit gives exactly
                            // one onSucceed and no onError.
                            return;
                        } catch (Exception e){}
                    }
                }
            }

            if (callback != null) {
                // Unlike the base handler, this path reports a null code, which the ApiCallback
                // notes also count as a network problem.
                callback.onError(null, manager.context.getText(R.string.connecting_network_failed).toString());
            }
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // super first runs the generic checks and the caller's callback, and only then is the
            // cache written. The caller therefore gets the result before the file is touched.
            super.onResponse(call, response);
            T body = response.body();
            // Only code-0 bodies are cached. Error replies, including the 200010208 that starts a
            // token refresh, leave any earlier cache file in place.
            if (body != null && body.code == 0) {
                SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(manager.context);
                if (userInfo != null && userInfo.id != null) {
                    String url = cacheKey(call);
                    File file = LocalFileUtil.getCacheFileForUser(manager.context, userInfo.id, url);
                    if (file != null) {
                        // The parsed body is serialized again instead of the raw reply text, so
                        // the file holds only what the model classes kept.
                        String bodyJson = HttpServiceGenerator.getGsonParser().toJson(response.body());
                        Log.d("API-Cache", "write cache: " + bodyJson);
                        try {
                            // A failure to write is ignored. The caller already has its result,
                            // and a later network failure simply finds whatever was stored before,
                            // or nothing.
                            FileWriter fileWriter = new FileWriter(file);
                            fileWriter.write(bodyJson);
                            fileWriter.close();
                        } catch (Exception e) {
                            // pass : do nothing
                        }
                    }
                }
            }
        }
    }

    /**
     * One saved request, as RetryResponseHandler writes it to a file: the method, the full URL
     * with its query string, the body text and the Content-Type.
     */
    static class RequestObject {
        String url, method, body;
        /**
         * This default is replaced in onFailure by the request's Content-Type header, which may be
         * null.
         */
        String contentType = "application/json";
    }

    private static class RetryResponseHandler<U extends BaseResponse> extends ResponseHandler<U> {
        private U dummy;

        RetryResponseHandler(APIManager manager, U dummy, ApiCallback<U> bCallback) {
            super(manager, bCallback);
            this.dummy = dummy;
        }

        @Override
        public void onFailure(Call<U> call, Throwable t) {
            // A network failure of a create call is turned into a saved request instead of an
            // error. To the caller, an offline create therefore looks like a success with a null
            // body.
            Request request = call.request();
            Log.e(
                    RetryResponseHandler.class.getSimpleName(),
                    "RetryResponseHandler API callback failure for " + request.method() + ": " + request.url());
            Log.e(RetryResponseHandler.class.getSimpleName(), "store to retry");
            SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(manager.context);
            // Without a logged-in user id there is no file to write to. The caller still gets
            // onSucceed(null), and the request is not saved.
            if (userInfo == null || userInfo.id == null) {
                if (callback != null) {
                    callback.onSucceed(null);
                }
                return;
            }
            RequestObject requestObject = new RequestObject();
            requestObject.method = call.request().method();
            // The full URL is kept with its query string, so the saved entry carries the appId,
            // token and timestamp values of the original attempt.
            requestObject.url = call.request().url().toString();
            requestObject.contentType = call.request().header("Content-Type");
            Buffer buffer = new Buffer();
            try {
                // writeTo copies the encoded body into an okio Buffer, which is read back as
                // UTF-8. Any exception here, including one from a request with no body, ends in
                // onError with a null code and nothing saved.
                call.request().body().writeTo(buffer);
                requestObject.body = buffer.readUtf8();
            } catch (Exception e) {
                //沒辦法 出錯了
                if (callback != null) {
                    callback.onError(null, "store retry info failed");
                }
                return;
            }
            File file = LocalFileUtil.createApiRequestFileForUser(manager.context, userInfo.id);
            // Gson leaves out null fields by default, so a request without a Content-Type header
            // is saved without contentType. Lenient mode affects only how Gson parses.
            String result = new GsonBuilder()
                    .setLenient()
                    .create().toJson(requestObject, RequestObject.class);
            Log.d("API-Retry", "save: " + result);
            try {
                // A failure to open or write the file, including a null file from
                // createApiRequestFileForUser, lands in the catch and reports onError(null, ...).
                FileWriter fileWriter = new FileWriter(file);
                fileWriter.write(result);
                fileWriter.close();
            } catch (Exception e) {
                //沒辦法 出錯了
                if (callback != null) {
                    callback.onError(null, "store retry info failed");
                }
                return;
            }
            if (callback != null) {
                // Here onSucceed(null) means the request was saved for later, so callers that read
                // the body must allow for null.
                callback.onSucceed(null);
            }
        }

        @Override
        public void onResponse(Call<U> call, Response<U> response) {
            // A reply that does arrive, success or error, takes the normal ResponseHandler path;
            // only onFailure saves the request.
            super.onResponse(call, response);
        }
    }

    /**
     * The token reply is wrapped in SharedPrefUtil.AccessToken before it is stored. Later
     * getAccessToken calls then supply getToken for requests and getRefreshToken for refreshToken
     * and logout.
     */
    private static void saveToken(AccessTokenResponse data) {
        Log.d("ysk-ok", "login token saved");
        SharedPrefUtil.setAccessToken(new SharedPrefUtil.AccessToken(data));
    }
    private static void saveClifeToken(ClifeAuthResponse data) {
        Log.d("ysk-ok", "clife token saved");
        // The reply object is stored directly, without the AccessToken wrapper that saveToken
        // uses.
        SharedPrefUtil.setClifeToken(data);
    }

    public static interface CallbackHandler<T extends BaseResponse> {
        /**
         * An implementation starts one API call with the given callback. promise calls this once,
         * synchronously, and settles its promise from that callback.
         */
        void onCreateCallback(@NonNull ApiCallback<T> callback);
    }

    public static class Pagination {

        /**
         * Sent as pageRows, so each call asks for 200 rows unless the caller changes it.
         */
        public Integer limit = 200;
        /**
         * Sent unchanged as pageIndex.
         */
        public Integer offset = 0;
        public Boolean includeDeleted = false;
        /**
         * Null by default. getPumpingRecords leaves it out when it is empty, while the growth and
         * feeding list calls put it into the map as it is.
         */
        public String date = null;

    }

    /**
     * T Response实体类型
     * <p>
     * callback.onError  网络问题、后台服务器问题、后台业务处理问题
     * 网络问题：errorCode = "-1" 或 null
     * 后台服务器问题：errorCode = HTTP 响应码
     * 后台业务错误：errorCode= body.code
     */
    public abstract static class ApiCallback<T extends BaseResponse> {

        public abstract void onError(String errorCode, String errorMessage);

        /**
         * May receive null, because RetryResponseHandler reports a saved offline request this way.
         */
        public abstract void onSucceed(T body);
    }

    // Begin : API List ------------------------------------------------------------------------------------------------------



    public void login(LoginRequest loginRequest, ApiCallback<BaseResponse<AccessTokenResponse>> callback) {
        // Login sends the bean's public fields plus appId and timestamp, with no access token.
        HashMap<String, Object> options = beanToMap(loginRequest);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "login->" + options.keySet().toString());
        api.login(options).enqueue(new ResponseHandler<BaseResponse<AccessTokenResponse>>(this, callback) {
            @Override
            public void onResponse(Call<BaseResponse<AccessTokenResponse>> call, Response<BaseResponse<AccessTokenResponse>> response) {
                // The token is saved before super.onResponse calls the caller's onSucceed, so
                // code inside onSucceed already sees the new token.
                BaseResponse<AccessTokenResponse> responseBody = response.body();
                // A reply with a null body or a nonzero code leaves the stored token unchanged
                // before the generic handling runs.
                if (responseBody != null && responseBody.code == 0) {
                    saveToken(responseBody.data);
                }
                super.onResponse(call, response);
            }
        });
    }

    /**
     * The handler passed in is the refresh handler built in ResponseHandler.onResponse. The stored
     * refresh token is sent, not the access token.
     */
    private void refreshToken(ResponseHandler<BaseResponse<AccessTokenResponse>> responseHandler) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("refreshToken", accessToken.getRefreshToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "refreshToken->" + options.keySet().toString());
        api.refreshToken(options).enqueue(responseHandler);
    }

    public void logout(ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("refreshToken", accessToken.getRefreshToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "logout->" + options.keySet().toString());
        api.logout(options).enqueue(new ResponseHandler<BaseResponse>(this, callback) {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // Unlike login, super runs first, so the caller's onSucceed runs while the login
                // data still exists. The data is deleted right after, and only on code 0.
                super.onResponse(call, response);
                BaseResponse responseBody = response.body();
                if (responseBody != null && responseBody.code == 0) {
                    SharedPrefUtil.deleteLoginData(APIManager.this.context);
                }
            }
        });
    }

    public void smsRequestSecurityCode(SmsSecurityCodeRequest.RequestSecurityCode request,
                                       ApiCallback<BaseResponse<SmsSecurityCodeResponse>> callback) {
        // The four sms calls send only the bean fields, appId and timestamp, with no access token.
        // They use the plain handler, so there is no cache and no retry.
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "smsRequestSecurityCode->" + options.keySet().toString());
        api.smsRequestSecurityCode(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void smsTestSecurityCode(SmsSecurityCodeRequest.TestSecurityCode request,
                                    ApiCallback<BaseResponse> callback) {
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "smsTestSecurityCode->" + options.keySet().toString());
        api.smsTestSecurityCode(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void smsResetPassword(SmsUpdateRequest request, ApiCallback<BaseResponse> callback) {
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "smsResetPassword->" + options.keySet().toString());
        api.smsResetPassword(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void smsRegister(SmsUpdateRequest request, ApiCallback<BaseResponse> callback) {
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "smsRegister->" + options.keySet().toString());
        api.smsRegister(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void registerUser(UserRequest.Create request, ApiCallback<BaseResponse> callback) {
        // The request object itself is passed to the Api, not a map, so no appId or timestamp is
        // added here.
        api.registerUser(request).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getProfile(ApiCallback<BaseResponse<UserProfileResponse>> callback) {
        // The stored token is read on every call, so a token saved by login or by a refresh is
        // picked up without rebuilding the manager.
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok","getProfile->"+options.keySet().toString());
        api.getProfile(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void updateProfile(UserProfileRequest request, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        // Bean fields go in first and the fixed keys after, so a bean field named appId,
        // accessToken or timestamp would be replaced by the fixed value.
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok","updateProfile->"+options.keySet().toString());
        api.updateProfile(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void updatePassword(UpdateAuthRequest request, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok","updatePassword->"+options.keySet().toString());
        api.updatePassword(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void withdrawAccount(String phone, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        options.put("phone",phone);
        Log.d("ysk-ok","withdrawAccount->"+options.keySet().toString());
        api.withdrawAccount(options).enqueue(new ResponseHandler<BaseResponse>(this, callback) {
            @Override
            public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // On code 0, requireLogOut clears the local login data, but only after the
                // caller's callback has already run.
                super.onResponse(call, response);
                BaseResponse responseBody = response.body();
                if (responseBody != null && responseBody.code == 0) {
                    manager.requireLogOut();
                }
            }
        });
    }

    public void getBabies(ApiCallback<BaseResponse<BabyListResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","getBabies->"+options.keySet().toString());
        // This uses the plain handler, so, unlike the growth and feeding lists, the baby list has
        // no offline cache.
        api.getBabies(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createBaby(BabyRequest create, ApiCallback<BaseResponse<BaseResponse.Create>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(create);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","createBaby->"+options.keySet().toString());
        // The reply's BaseResponse.Create body is handed to the caller unchanged.
        api.createBaby(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void updateBaby(String id, BabyRequest update, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(update);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        // The id parameter is sent under the key babiesId, whereas deleteBaby sends its id under
        // the key id.
        options.put("babiesId",id);
        Log.d("ysk-ok","updateBaby->"+options.keySet().toString());
        api.updateBaby(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void deleteBaby(String id, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("id",id);
        Log.d("ysk-ok","deleteBaby->"+options.keySet().toString());
        api.deleteBaby(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getGrowthRecords(String babyId, Pagination pagination,
                                 ApiCallback<BaseResponse<GrowthListResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("includeDeleted",pagination.includeDeleted);
        options.put("date",pagination.date);
        // limit and offset from Pagination are sent as pageRows and pageIndex; with the defaults
        // that is 200 and 0.
        options.put("pageRows",pagination.limit);
        options.put("pageIndex",pagination.offset);
        Log.d("ysk-ok","getGrowthRecords->"+options.keySet().toString());
        // A successful list reply is cached under its URL minus timestamp and accessToken, so the
        // same baby, page and date can be shown offline.
        api.getGrowthRecords(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void getGrowthRecord(String babyId, String id, ApiCallback<BaseResponse<GrowthRecordResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","getGrowthRecord->"+options.keySet().toString());
        // Single records use the plain handler and are not cached.
        api.getGrowthRecord(options).enqueue(new ResponseHandler<>(this,callback));
    }

    public void deleteGrowthRecord(String babyId, String id, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","deleteGrowthRecord->"+options.keySet().toString());
        // Deletes are not saved for retry; offline they end in onError with code "-1".
        api.deleteGrowthRecord(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createGrowthRecord(String babyId, GrowthRecordRequest.Create request,
                                   ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        Log.d("ysk-ok","createGrowthRecord->"+options.keySet().toString());
        // A create that fails on the network is saved by RetryResponseHandler and reported as
        // onSucceed(null).
        api.createGrowthRecord(options).enqueue(new RetryResponseHandler<>(this, new BaseResponse(), callback));
    }

    public void updateGrowthRecord(String babyId, String id, GrowthRecordRequest.Update request,
                                   ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","updateGrowthRecord->"+options.keySet().toString());
        // Updates use the plain handler, so offline they fail with code "-1" rather than being
        // saved.
        api.updateGrowthRecord(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getGrowthGraph(String babyId, ApiCallback<BaseResponse<GrowthGraphResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        Log.d("ysk-ok","getGrowthGraph->"+options.keySet().toString());
        // Only babyId varies here, so after cacheKey removes timestamp and accessToken there is
        // one cache entry per baby.
        api.getGrowthGraph(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void getBreastFeedings(String babyId, Pagination pagination,
                                  ApiCallback<BaseResponse<BreastFeedingResponse.List>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("includeDeleted",pagination.includeDeleted);
        options.put("date",pagination.date);
        options.put("pageRows",pagination.limit);
        options.put("pageIndex",pagination.offset);
        Log.d("ysk-ok","getBreastFeedings->"+options.keySet().toString());
        // Cached the same way as getGrowthRecords, keyed by baby, page, date and includeDeleted.
        api.getBreastFeedings(options).enqueue(new CachedResponseHandler<>(this,new BaseResponse<>(), callback));
    }

    public void getBreastFeeding(String babyId, String id,
                                 ApiCallback<BaseResponse<BreastFeedingResponse.Get>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","getBreastFeeding->"+options.keySet().toString());
        api.getBreastFeeding(options).enqueue(new ResponseHandler<>(this,callback));
    }

    public void deleteBreastFeeding(String babyId, String id, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","updateBreastFeeding->"+options.keySet().toString());
        api.deleteBreastFeeding(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createBreastFeeding(String babyId, BreastFeedingRequest.Create request,
                                    ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        Log.d("ysk-ok","createBreastFeeding->"+options.keySet().toString());
        // As with createGrowthRecord, an offline failure is saved for retry and reported as
        // success.
        api.createBreastFeeding(options).enqueue(new RetryResponseHandler<>(this, new BaseResponse(), callback));
    }

    public void updateBreastFeeding(String babyId, String id, BreastFeedingRequest.Update request,
                                    ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","updateBreastFeeding->"+options.keySet().toString());
        api.updateBreastFeeding(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getBottleFeedingGraph(String babyId, String period, String date,
                                      ApiCallback<BaseResponse<GraphResponse.BottleFeedingList>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("period",period);
        options.put("date",date);
        Log.d("ysk-ok","getBottleFeedingGraph->"+options.keySet().toString());
        // period and date are passed through unchecked, and each distinct pair gets its own cache
        // entry.
        api.getBottleFeedingGraph(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void getBottleFeedings(String babyId, Pagination pagination,
                                  ApiCallback<BaseResponse<BottleFeedingResponse.List>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("includeDeleted",pagination.includeDeleted);
        options.put("date",pagination.date);
        options.put("pageRows",pagination.limit);
        options.put("pageIndex",pagination.offset);
        Log.d("ysk-ok","getBottleFeedings->"+options.keySet().toString());
        api.getBottleFeedings(options).enqueue(new CachedResponseHandler<>(this,new BaseResponse<>(), callback));
    }

    public void getBottleFeeding(String babyId, String id,
                                 ApiCallback<BaseResponse<BottleFeedingResponse.Get>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","getBottleFeeding->"+options.keySet().toString());
        api.getBottleFeeding(options).enqueue(new ResponseHandler<>(this,callback));
    }

    public void deleteBottleFeeding(String babyId, String id, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","deleteBottleFeeding->"+options.keySet().toString());
        api.deleteBottleFeeding(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createBottleFeeding(String babyId, BottleFeedingRequest.Create request,
                                    ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        Log.d("ysk-ok","createBottleFeeding->"+options.keySet().toString());
        // The third create call that uses RetryResponseHandler; updates and deletes of bottle
        // feedings use the plain handler.
        api.createBottleFeeding(options).enqueue(new RetryResponseHandler<>(this, new BaseResponse(), callback));
    }

    public void updateBottleFeeding(String babyId, String id, BottleFeedingRequest.Update request,
                                    ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("babyId",babyId);
        options.put("id",id);
        Log.d("ysk-ok","updateBottleFeeding->"+options.keySet().toString());
        api.updateBottleFeeding(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getDevices(ApiCallback<BaseResponse<DeviceResponse.List>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","getDevices->"+options.keySet().toString());
        // The device list is cached per user, so it can be shown without a network.
        api.getDevices(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void createDevice(DeviceRequest.Create request, ApiCallback<BaseResponse<BaseResponse.Create>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","createDevice->"+options.keySet().toString());
        // createDevice and createDeviceCode use the plain handler, so offline they fail with code
        // "-1" and are not saved.
        api.createDevice(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createDeviceCode(DeviceRequest.Register request,
                                 ApiCallback<BaseResponse<DeviceResponse.Register>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","createDeviceCode->"+options.keySet().toString());
        api.createDeviceCode(options).enqueue(new ResponseHandler<>(this,callback));
    }

    public void updateDevice(String deviceId, DeviceRequest.Update request, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        // The device id is sent under the key id, not under deviceId as in getDevicePatterns.
        options.put("id",deviceId);
        Log.d("ysk-ok","updateDevice->"+options.keySet().toString());
        api.updateDevice(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void deleteDevice(String deviceId, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("id",deviceId);
        Log.d("ysk-ok","deleteDevice->"+options.keySet().toString());
        api.deleteDevice(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getDevicePatterns(String deviceId,
                                  ApiCallback<BaseResponse<PumpingPatternResponse.List>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("deviceId",deviceId);
        Log.d("ysk-ok","getDevicePatterns->"+options.keySet().toString());
        // Patterns are fetched live on every call; nothing is cached.
        api.getDevicePatterns(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getDevicePatternInfo(String deviceId, String patternId,
                                     ApiCallback<BaseResponse<PumpingPatternResponse.Get>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("deviceId",deviceId);
        options.put("id",patternId);
        Log.d("ysk-ok","getDevicePatternInfo->"+options.keySet().toString());
        api.getDevicePatternInfo(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getPumpingRecords(PumpingRecordResponse.PreservationStatus status, Pagination pagination,
                                  ApiCallback<BaseResponse<PumpingListResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        // date is added only when StringUtils.isEmpty returns false for it.
        if (!StringUtils.isEmpty(pagination.date)) {
            options.put("date",pagination.date);
        }
        options.put("includeDeleted",pagination.includeDeleted);
        if (status != null) {
            // preservationStatus carries the status's getId() value and is left out entirely when
            // status is null.
            options.put("preservationStatus", status.getId());
        }
        options.put("pageRows",pagination.limit);
        options.put("pageIndex",pagination.offset);
        Log.d("ysk-ok","getPumpingRecords->"+options.keySet().toString());
        // Cached, so the status, date and page values all become part of the cache key.
        api.getPumpingRecords(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void getPumpingRecord(String id, ApiCallback<BaseResponse<PumpingRecordResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("id",id);
        Log.d("ysk-ok","getPumpingRecord->"+options.keySet().toString());
        api.getPumpingRecord(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getPumpingGraph(String period, String date,
                                ApiCallback<BaseResponse<GraphResponse.PumpingList>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("period",period);
        options.put("date",date);
        Log.d("ysk-ok","getPumpingGraph->"+options.keySet().toString());
        // Keyed by period and date, as in getBottleFeedingGraph.
        api.getPumpingGraph(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void updatePumpingRecord(String id, PumpingRecordRequest.Update update,
                                    ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(update);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("id",id);
        Log.d("ysk-ok","updatePumpingRecord->"+options.keySet().toString());
        api.updatePumpingRecord(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createPumpingRecord(PumpingRecordRequest.Create request,
                                    ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","createPumpingRecord->"+options.keySet().toString());
        // Saved for retry on a network failure, like the other create calls.
        api.createPumpingRecord(options).enqueue(new RetryResponseHandler<>(this, new BaseResponse(), callback));
    }

    public void deletePumpingRecord(String id, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        options.put("id",id);
        Log.d("ysk-ok","deletePumpingRecord->"+options.keySet().toString());
        api.deletePumpingRecord(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getNotifications(ApiCallback<BaseResponse<NotificationResponse.List>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        // localDatetime is the device's current time formatted with DateTimeUtils.FULL_TIME, the
        // same pattern beanToMap uses for DateTime fields.
        options.put("localDatetime", DateTimeUtils.getNowTimeToString(DateTimeUtils.FULL_TIME));
        Log.d("ysk-ok", "getNotifications->" + options.keySet().toString());
        api.getNotifications(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void createNotification(NotificationRequest.Create create, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = beanToMap(create);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "createNotification->" + options.keySet().toString());
        api.createNotification(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void deleteNotification(String id, ApiCallback<BaseResponse> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        options.put("id", id);
        Log.d("ysk-ok", "deleteNotification->" + options.keySet().toString());
        api.deleteNotification(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getScheduledNotifications(ApiCallback<BaseResponse<NotificationResponse.List>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        // Sends the same fields as getNotifications, including a fresh localDatetime, but calls a
        // different Api method.
        options.put("localDatetime", DateTimeUtils.getNowTimeToString(DateTimeUtils.FULL_TIME));
        Log.d("ysk-ok", "getScheduledNotifications->" + options.keySet().toString());
        api.getScheduledNotifications(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void getTopNotification(String lastCheckedAt, String columnLastModifiedAt,
                                   ApiCallback<BaseResponse<TopNotificationResponse>> callback) {
        TopNotificationRequest request = new TopNotificationRequest();
        request.lastCheckedAt = lastCheckedAt;
        request.columnLastModifiedAt = columnLastModifiedAt;
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        // The request fields are set and then mapped by beanToMap, so a null lastCheckedAt or
        // columnLastModifiedAt is left out of the query.
        HashMap<String, Object> options = beanToMap(request);
        options.put("appId", "APP_ID_PLACEHOLDER");
        options.put("accessToken", accessToken.getToken());
        options.put("timestamp", System.currentTimeMillis());
        Log.d("ysk-ok", "getTopNotification->" + options.keySet().toString());
        // Cached, so the key also depends on the two time values; a changed lastCheckedAt produces
        // a new entry.
        api.getTopNotification(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void getArticles(String lastModifiedAt, Pagination pagination,
                            ApiCallback<BaseResponse<ArticleResponse>> callback) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        // lastModifiedAt is sent only when it is non-empty. includeDeleted and date from
        // Pagination are not sent for articles.
        if (!StringUtils.isEmpty(lastModifiedAt)) {
            options.put("lastModifiedAt",lastModifiedAt);
        }
        options.put("pageRows",pagination.limit);
        options.put("pageIndex",pagination.offset);
        Log.d("ysk-ok","getArticles->"+options.keySet().toString());
        api.getArticles(options).enqueue(new CachedResponseHandler<>(this, new BaseResponse<>(), callback));
    }

    public void getAppUpdate(ApiCallback<BaseResponse<AppUpdateResponse>> callback) {
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        // No access token is sent, so this call works without a login. appSign and appType are
        // fixed values.
        options.put("timestamp",System.currentTimeMillis());
        options.put("appSign","com.beldanix.app.swtch.cn");
        options.put("appType", "1");
        api.getApkUpdate(options).enqueue(new ResponseHandler<>(this, callback));
    }

    public void clifeAuth(ApiCallback<BaseResponse<ClifeAuthResponse>> callback){
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();
        HashMap<String, Object> options = new HashMap<>();
        options.put("appId","APP_ID_PLACEHOLDER");
        options.put("accessToken",accessToken.getToken());
        options.put("timestamp",System.currentTimeMillis());
        Log.d("ysk-ok","clifeAuth->"+options.keySet().toString());
        // The reply is passed to the caller as it is; saveClifeToken is not called here.
        api.clifeAuth(options).enqueue(new ResponseHandler<>(this,callback));
    }

    // ------------------------------------------------------------------- End
    // Transform bean to map by reflect---------------
    private <T> HashMap<String, Object> beanToMap(T t) {
        HashMap<String, Object> map = new HashMap<>();
        // getFields returns only public fields, inherited ones included, so private or
        // package-level fields of a bean are never sent.
        Field[] fields = t.getClass().getFields();
        for (Field field : fields) {
            String name = field.getName();
            try {
                Object value = field.get(t);
                // Null fields are skipped, so an unset optional field is left out of the request
                // rather than sent empty.
                if (value != null) {
                    // DateTime values are formatted with FULL_TIME; all other values, numbers and
                    // enums included, go into the map unchanged.
                    if (field.getType().equals(DateTime.class)) {
                        map.put(name, ((DateTime) value).toString(DateTimeUtils.FULL_TIME));
                    } else {
                        map.put(name, value);
                    }
                }
            } catch (IllegalAccessException e) {
                // The field that failed is logged and left out, and the remaining fields are still
                // mapped.
                e.printStackTrace();
            }

        }
        return map;
    }

    /**
     * 将回调式的 API 调用转换为 Promise
     */
    public static <T extends BaseResponse> Promise<T, Object, Object> promiseHandler(CallbackHandler<T> handler) {
        // Same as promise(handler).
        return promise(handler);
    }

    /**
     * 将回调式的 API 调用转换为 Promise：onSucceed 对应 resolve，onError 对应 reject(errorCode)
     */
    public static <T extends BaseResponse> Promise<T, Object, Object> promise(
            @NonNull CallbackHandler<T> handler) {
        // handler receives the callback synchronously, before the promise is returned. From onError only
        // errorCode is passed on; errorMessage is dropped.
        final DeferredObject<T, Object, Object> deferredObject =
                new DeferredObject<T, Object, Object>();
        // handler runs synchronously here; if it never starts a call, the promise stays pending.
        handler.onCreateCallback(new ApiCallback<T>() {
            @Override
            public void onError(String errorCode, String errorMessage) {
                // The reject value is the errorCode string: null for network failures from the
                // cached and retry handlers, and "-1" from the base handler.
                deferredObject.reject(errorCode);
            }

            @Override
            public void onSucceed(T body) {
                // body can be null when RetryResponseHandler saved the request offline.
                deferredObject.resolve(body);
            }
        });
        // A DeferredObject settles only once. In the token-refresh path onError comes first, so
        // the promise rejects with "200010208" before the resent request finishes.
        return deferredObject.promise();
    }

}
