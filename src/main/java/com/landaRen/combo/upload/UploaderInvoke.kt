/*
 * Forwards upload setup and upload calls to one lazily obtained UploadInterface instance and
 * returns its results unchanged. Each entry point first asks m__m whether its index is redirected
 * and, if so, hands its arguments to invocationDispatch instead; otherwise it goes through
 * getRealInvoker. When no instance is available, initUploader does nothing and both uploads return
 * null.
 */
package com.landaren.combo.upload

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import java.io.IOException

/*
 * 上传功能入口，调用会转发给实际的上传实现
 */

object UploaderInvoke {

    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Runs realInvokerInitializer only on the first read of value; that result, null included, is
     * kept and returned to every later call.
     */
    private val realInvokerLazy: Lazy<UploadInterface?> = lazy {
        realInvokerInitializer()
    }

    @JvmStatic
    fun initUploader(
        keyId: String,
        secret: String,
        token: String,
        endPoint: String,
        bucket: String,
        retryCount: Int
    ) {
        val invoker = m__m
        if (invoker?.isRedirect(0) == true) {
            invoker.invocationDispatch(
                0,
                null,
                keyId,
                secret,
                token,
                endPoint,
                bucket,
                retryCount
            )
            return
        }

        // A null instance makes this call a no-op, with no error.
        getRealInvoker()?.initUpload(keyId, secret, token, endPoint, bucket, retryCount)
    }

    @JvmStatic
    @Throws(ClientException::class, ServiceException::class, IOException::class)
    fun uploadFile(taskId: Int, filePath: String, fileId: String): String? {
        val invoker = m__m
        if (invoker?.isRedirect(1) == true) {
            return invoker.invocationDispatch(
                1,
                null,
                taskId,
                filePath,
                fileId
            ) as String?
        }

        return getRealInvoker()?.uploadFile(taskId, filePath, fileId)
    }

    @JvmStatic
    @Throws(ClientException::class, ServiceException::class)
    fun uploadBuffer(taskId: Int, buffer: ByteWrapper, fileId: String): String? {
        val invoker = m__m
        if (invoker?.isRedirect(2) == true) {
            return invoker.invocationDispatch(
                2,
                null,
                taskId,
                buffer,
                fileId
            ) as String?
        }

        return getRealInvoker()?.uploadBuffer(taskId, buffer, fileId)
    }

    private fun getRealInvoker(): UploadInterface? {
        val invoker = m__m
        if (invoker?.isRedirect(3) == true) {
            // Index 3 lets the dispatcher supply the instance in place of the cached one, passing
            // no arguments.
            return invoker.invocationDispatch(
                3,
                this,
                *ArrayHelper.EMPTY
            ) as UploadInterface?
        }

        return realInvokerLazy.value
    }
}
