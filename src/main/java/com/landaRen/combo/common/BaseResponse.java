/*
 * Holds a server answer as Gson fills it: the retcode field, the message and the typed data.
 */
package com.landaren.combo.common;

import com.google.gson.annotations.SerializedName;

/**
 * The game servers' answer: {"retcode": 0, "message": "OK", "data": ...}; retcode 0 is success.
 */
public class BaseResponse<T> {
    /**
     * Starts at -1, so an answer without retcode counts as a failure.
     */
    @SerializedName("retcode")
    private int retCode = -1;
    private String message = "";
    private T data;

    public BaseResponse() {
    }

    public BaseResponse(int retCode, String message, T data) {
        this.retCode = retCode;
        this.message = message;
        this.data = data;
    }

    public int getRetCode() {
        return retCode;
    }

    /**
     * Never returns null, even when the JSON carried a null message.
     */
    public String message() {
        return message == null ? "" : message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return retCode == 0;
    }
}
