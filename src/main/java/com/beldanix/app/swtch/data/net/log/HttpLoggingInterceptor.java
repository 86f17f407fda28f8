package com.beldanix.app.swtch.data.net.log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Logs each request and its response through OkLogger, as much as the print level asks for.
 * Bodies are copied for the log, so the app still reads the whole response body.
 */
public class HttpLoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final String tag;
    private volatile Level printLevel = Level.NONE;
    private java.util.logging.Level colorLevel = java.util.logging.Level.INFO;

    public HttpLoggingInterceptor(String tag) {
        this.tag = tag;
    }

    public void setPrintLevel(Level level) {
        printLevel = level;
    }

    public void setColorLevel(java.util.logging.Level level) {
        colorLevel = level;
    }

    private void log(String message) {
        if (colorLevel.intValue() >= java.util.logging.Level.SEVERE.intValue()) {
            OkLogger.e(tag, message);
        } else if (colorLevel.intValue() >= java.util.logging.Level.WARNING.intValue()) {
            OkLogger.w(tag, message);
        } else if (colorLevel.intValue() >= java.util.logging.Level.INFO.intValue()) {
            OkLogger.i(tag, message);
        } else {
            OkLogger.d(tag, message);
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == Level.NONE) {
            return chain.proceed(request);
        }
        log("--> " + request.method() + " " + request.url());
        if (printLevel == Level.HEADERS || printLevel == Level.BODY) {
            log(request.headers().toString());
        }
        if (printLevel == Level.BODY && request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            log(buffer.readUtf8());
        }

        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = (System.nanoTime() - start) / 1000000;
        log("<-- " + response.code() + " " + response.request().url() + " (" + tookMs + "ms)");
        if (printLevel == Level.HEADERS || printLevel == Level.BODY) {
            log(response.headers().toString());
        }
        if (printLevel == Level.BODY && response.body() != null) {
            log(response.peekBody(Long.MAX_VALUE).string());
        }
        return response;
    }
}
