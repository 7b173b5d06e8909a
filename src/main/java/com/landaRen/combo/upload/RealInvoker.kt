package com.landaren.combo.upload

/** The uploader of this build (the OSS one), or null when the build carries none. */
internal fun realInvokerInitializer(): UploadInterface? =
    try {
        Class.forName("com.landaren.combo.upload.cn.OSSUploader").getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance() as UploadInterface
    } catch (e: ReflectiveOperationException) {
        null
    }
