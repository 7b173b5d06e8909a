package com.landaRen.support.http;

/** A server answer with a non-zero retcode: its code and the message to show. */
public class APIException extends RuntimeException {
    private final int code;
    private final String describe;

    public APIException(int code, String describe) {
        super(code + ": " + describe);
        this.code = code;
        this.describe = describe;
    }

    public int getCode() {
        return code;
    }

    public String getDescribe() {
        return describe;
    }
}
