package com.landaren.platform.utilities.permissions;

/**
 * The answer to one XPermissionUtils request.
 */
public interface IRequestPermissionResultCallback {
    void onSuccess();

    void onFailure();
}
