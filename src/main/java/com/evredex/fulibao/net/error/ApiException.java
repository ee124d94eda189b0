/*
 * Exception carrying a numeric code and a message for callers; the message and cause also go to
 * Exception, so getMessage returns the same text.
 */
package com.evredex.fulibao.net.error;

public class ApiException extends Exception {

    private int code;
    private String msg;

    public ApiException(Throwable cause, int code, String msg) {
        super(msg, cause);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
