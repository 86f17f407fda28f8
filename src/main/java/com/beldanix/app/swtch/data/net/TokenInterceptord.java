package com.beldanix.app.swtch.data.net;

import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the accessToken query parameter to the stored token. Everything else about the request
 * passes through unchanged.
 */
public class TokenInterceptord implements Interceptor {

    private final String TAG = "respond";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request request = executeRequest(originalRequest);
        Response response = chain.proceed(request);

        return response;
    }

    /**
     * Requests without the parameter are sent without a token. setQueryParameter replaces all
     * existing values with a single one.
     */
    private Request executeRequest(Request originalRequest) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();

        HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();

        // 仅替换URL中已带有的accessToken参数
        if(urlBuilder.build().toString().contains("accessToken")) {
            urlBuilder.setQueryParameter("accessToken", accessToken.getToken());
        }

        // Method and body are copied, so only the URL differs from the original.
        Request.Builder builder = originalRequest.newBuilder()
                .method(originalRequest.method(), originalRequest.body())
                .url(urlBuilder.build());
        return builder.build();
    }
}
