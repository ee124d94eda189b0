/*
 * Generic envelope Gson fills from the server's JSON; ObjectLoader also builds one to carry a
 * converted error.
 */
package com.evredex.fulibao.entity;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public class BaseResponse<T> {
    //错误码
    @SerializedName("code")
    public int code;

    //错误信息
    @SerializedName("message")
    @Nullable
    public String msg;

    //实际的数据对象
    @SerializedName("result")
    @Nullable
    public T result;

    /**
     * 真实是否请求成功
     */
    public boolean isOk() {
        // Only code 0 counts as success, so the -100 that ObjectLoader assigns to plain exceptions
        // fails here.
        if (code == 0) {
            return true;
        } else {
            return false;
        }
    }
}
