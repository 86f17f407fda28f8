package com.beldanix.app.swtch.data.net;

import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sets the accessToken query parameter and form field to the stored token. Everything else about
 * the request passes through unchanged.
 */
public class TokenInterceptor implements Interceptor {

    private final String TAG = "respond";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request request = withStoredToken(originalRequest);
        return chain.proceed(request);
    }

    /**
     * Requests without the parameter are sent without a token. setQueryParameter replaces all
     * existing values with a single one.
     */
    private Request withStoredToken(Request originalRequest) {
        SharedPrefUtil.AccessToken accessToken = SharedPrefUtil.getAccessToken();

        HttpUrl.Builder urlBuilder = originalRequest.url().newBuilder();

        // 仅替换URL中已带有的accessToken参数
        if(urlBuilder.build().toString().contains("accessToken")) {
            urlBuilder.setQueryParameter("accessToken", accessToken.getToken());
        }

        // A form body's accessToken field is set the same way, so a POST sent again after a token
        // refresh carries the new token. The other fields are copied as they are.
        RequestBody body = originalRequest.body();
        if (body instanceof FormBody) {
            FormBody form = (FormBody) body;
            FormBody.Builder formBuilder = new FormBody.Builder();
            for (int i = 0; i < form.size(); i++) {
                if (form.name(i).equals("accessToken")) {
                    formBuilder.add("accessToken", accessToken.getToken());
                } else {
                    formBuilder.addEncoded(form.encodedName(i), form.encodedValue(i));
                }
            }
            body = formBuilder.build();
        }

        // The method is copied, so only the URL and the token field differ from the original.
        Request.Builder builder = originalRequest.newBuilder()
                .method(originalRequest.method(), body)
                .url(urlBuilder.build());
        return builder.build();
    }
}
