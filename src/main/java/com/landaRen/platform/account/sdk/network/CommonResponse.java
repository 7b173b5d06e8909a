package com.landaren.platform.account.sdk.network;

import com.google.gson.annotations.SerializedName;
import com.landaren.platform.account.sdk.constant.ErrorCode;

/**
 * The account server's answer: {"retcode": .., "message": .., "data": ..}.
 */
public class CommonResponse<T> {
    /** The server asks for a GeeTest check (header x-rpc-aigis). */
    public static final int RET_NEED_AIGIS = -3101;
    /** The server asks for a risk verification (header x-rpc-verify). */
    public static final int RET_NEED_RISK_VERIFY = -3235;
    /** The account is under a protective ban: the password must be reset. */
    public static final int RET_PROTECTIVE_BAN = -3206;

    @SerializedName("retcode")
    private Integer retCode;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private T data;

    public Integer getRetCode() {
        return retCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return retCode != null && retCode == 0;
    }

    public boolean isTokenInvalid() {
        return retCode != null && ErrorCode.isTokenInvalid(retCode);
    }

    public boolean isNeedAigis() {
        return retCode != null && retCode == RET_NEED_AIGIS;
    }

    public boolean isNeedRiskVerify() {
        return retCode != null && retCode == RET_NEED_RISK_VERIFY;
    }

    public boolean isProtectiveBan() {
        return retCode != null && retCode == RET_PROTECTIVE_BAN;
    }
}
