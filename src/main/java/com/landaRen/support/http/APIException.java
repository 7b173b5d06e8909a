package com.landaRen.support.http;

/**
 * A server answer with a non-zero retcode: its code and the message to show. The MDK pay server
 * refuses an order with -210 (the token no longer valid), -501 (an automated account), -502 (pay
 * risk) or 4000..4999 (the goods platform refused the goods).
 */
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

    public boolean isTokenInvalidWhenPay() {
        return code == -210;
    }

    public boolean isAi() {
        return code == -501;
    }

    public boolean isPayRisk() {
        return code == -502;
    }

    public boolean isGoodsPlatformError() {
        return code >= 4000 && code <= 4999;
    }
}
