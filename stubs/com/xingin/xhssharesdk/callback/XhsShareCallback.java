/* Stand-in for the Xiaohongshu share SDK (not served by Maven Central). */
package com.xingin.xhssharesdk.callback;

public interface XhsShareCallback {
    void onSuccess(String sessionId);

    void onError(String sessionId, int errorCode, String errorMessage, Throwable throwable);

    /** The same error with the new and the old code; by default nothing more is done. */
    default void onError2(String sessionId, int newErrorCode, int oldErrorCode, String errorMessage, Throwable throwable) {
    }
}
