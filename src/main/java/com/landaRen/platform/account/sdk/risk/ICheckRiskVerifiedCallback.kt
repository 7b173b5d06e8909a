/*
 * Ends a risk check with a LoginEntity on success, an error code and message on failure, or a
 * cancel code.
 */
package com.landaren.platform.account.sdk.risk

import com.landaren.platform.account.sdk.entity.LoginEntity

interface ICheckRiskVerifiedCallback {
    fun onSuccess(loginEntity: LoginEntity)

    fun onFailed(errCode: Int, errMsg: String)

    fun onCancel(errCode: Int)
}
