package com.landaren.mtr;

/**
 * Receives the result of an MTR run or a URL check, as JSON, on the worker thread.
 */
public interface MiHoYoMTRCallback {
    void MTRCallback(int nTaskID, String strResult);

    void UrlUsageCallback(int nTaskID, String strResult);
}
