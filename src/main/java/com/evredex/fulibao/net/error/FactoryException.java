/*
 * Turns a failure from the network layer into an ApiException, tested in order: HTTP errors first,
 * then connection failures, then JSON and parse failures, with anything else counted as unknown.
 */
package com.evredex.fulibao.net.error;

import android.net.ParseException;

import com.google.gson.JsonParseException;
import com.google.gson.stream.MalformedJsonException;

import org.json.JSONException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public class FactoryException {

    /**
     * These codes lie above the HTTP status range, so callers can tell them from a status such as
     * 500 that the first branch passes through.
     */
    public static final int NETWORK_ERROR = 1001;
    public static final int PARSE_ERROR = 1002;
    public static final int UNKNOWN_ERROR = 1000;

    /**
     * 把任何异常转换成 ApiException：HTTP 错误保留其状态码
     */
    public static ApiException analysisException(Throwable e) {
        if (e instanceof HttpException) {
            HttpException httpException = (HttpException) e;
            return new ApiException(e, httpException.code(), "HTTP error " + httpException.code());
        } else if (e instanceof ConnectException || e instanceof SocketTimeoutException
                || e instanceof UnknownHostException) {
            return new ApiException(e, NETWORK_ERROR, "Connection failed, please check the network");
        } else if (e instanceof JsonParseException || e instanceof MalformedJsonException
                || e instanceof JSONException || e instanceof ParseException) {
            return new ApiException(e, PARSE_ERROR, "The server's answer could not be parsed");
        }
        // For example, IllegalArgumentException("x") gives code 1000 and "Unknown error: x"; a
        // throwable with no message gives "Unknown error: null".
        return new ApiException(e, UNKNOWN_ERROR, "Unknown error: " + e.getMessage());
    }
}
