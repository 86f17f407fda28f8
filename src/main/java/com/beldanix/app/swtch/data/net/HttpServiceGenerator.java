/*
 * Builds the Retrofit client for the app's REST API at BASE_URL. One shared Gson, also returned by
 * getGsonParser, reads and writes only fields marked @Expose. It uses its own adapters for Float,
 * Joda DateTime and the enum-like model types. Each createApi or createRetrofit call builds a
 * fresh OkHttpClient that passes every request through TokenInterceptor and then through the
 * logging interceptor.
 */
package com.beldanix.app.swtch.data.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.beldanix.app.swtch.data.net.log.HttpLoggingInterceptor;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.data.net.serializer.DateTimeSerializer;
import com.beldanix.app.swtch.data.net.serializer.FloatSerializer;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import okhttp3.OkHttpClient;

import org.joda.time.DateTime;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class HttpServiceGenerator {

    /**
     * In seconds, and applied separately to connect, read and write, so each limit counts on its
     * own.
     */
    private static final int TIMEOUT = 60;   //60 seconds

    /**
     * Retrofit needs a base URL ending in "/", and relative endpoint paths resolve against it. A
     * path beginning with "/" would drop the "v4/app/api/" part.
     */
    public static final String BASE_URL = "https://app.example/v4/app/api/";

    private static Gson gson = new GsonBuilder()
            .setLenient()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(Float.class, new FloatSerializer())
            .registerTypeAdapter(DateTime.class, new DateTimeSerializer())
            .registerTypeAdapter(Types.Gender.class, new Types.Gender.Serializer())
            .registerTypeAdapter(Types.HeightUnit.class, new Types.HeightUnit.Serializer())
            .registerTypeAdapter(Types.WeightUnit.class, new Types.WeightUnit.Serializer())
            .registerTypeAdapter(Types.QuantityUnit.class, new Types.QuantityUnit.Serializer())
            .registerTypeAdapter(PumpingRecordResponse.DeviceModeType.class, new PumpingRecordResponse.DeviceModeType.Serializer())
            .registerTypeAdapter(PumpingRecordResponse.PurposeType.class, new PumpingRecordResponse.PurposeType.Serializer())
            .registerTypeAdapter(PumpingRecordResponse.LocationType.class, new PumpingRecordResponse.LocationType.Serializer())
            .registerTypeAdapter(PumpingRecordResponse.HealthConditionType.class, new PumpingRecordResponse.HealthConditionType.Serializer())
            .registerTypeAdapter(PumpingRecordResponse.PreservationType.class, new PumpingRecordResponse.PreservationType.Serializer())
            .registerTypeAdapter(PumpingRecordResponse.PreservationStatus.class, new PumpingRecordResponse.PreservationStatus.Serializer())
            .registerTypeAdapter(NotificationResponse.EventType.class, new NotificationResponse.EventType.Serializer())
            .registerTypeAdapter(NotificationResponse.TimingType.class, new NotificationResponse.TimingType.Serializer())
            .create();

    public static Api createApi(Context context){
        return createRetrofit(context).create(Api.class);
    }

    /**
     * Plain concatenation with no slash handling, so "a/b" gives BASE_URL + "a/b" and the path
     * should not start with "/".
     */
    @NonNull
    public static String createApiUrl(@NonNull String path) {
        return BASE_URL + path;
    }

    public static Retrofit createRetrofit(Context context) {

        OkHttpClient okHttpClient;

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson));

        // A new client on every call, so Retrofit instances made here share no connection pool or
        // cache.
        okHttpClient = getSafeOkHttpClient(context);

        builder.client(okHttpClient);

        return builder.build();
    }

    public static Gson getGsonParser() {
        return gson;
    }

    private static OkHttpClient getSafeOkHttpClient(Context context) {
        // Logs full request and response bodies at INFO under the tag as given.
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("ysk-ok");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);
        loggingInterceptor.setColorLevel(Level.INFO);

        // Added before the logging interceptor, so OkHttp runs it first and the log shows the
        // request with the stored token already set.
        TokenInterceptor tokenInterceptor = new TokenInterceptor();

        // 使用系统默认的证书校验和主机名校验
        return new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(tokenInterceptor)
                .addInterceptor(loggingInterceptor)
                .build();
    }
}
