package com.landaren.sora.share.core

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Work on an io thread, its result on the main thread. A failure in the background hands null to
 * doInMainThread.
 */
abstract class RxTask<I, O> {

    abstract fun doInBackground(input: I?): O?

    abstract fun doInMainThread(result: O?)

    fun execute(input: I) {
        // Wrapped in a list, since a stream can't carry null
        Observable.fromCallable { listOf(doInBackground(input)) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ doInMainThread(it[0]) }, {
                ShareLog.w("RxTask", "background work failed", it)
                doInMainThread(null)
            })
    }
}

/**
 * Resolves one image for the given target packages: a file path, or with isContentUri a content
 * uri those packages may read. action gets null when the image can't be had.
 */
class FetchFileTask(
    private val activity: android.app.Activity,
    private val packages: ArrayList<String>,
    private val maxSize: Long = 0L,
    val isGif: Boolean = false,
    private val isContentUri: Boolean = false,
    private val action: (String?) -> Unit
) : RxTask<ImageEntity, String>() {

    override fun doInBackground(input: ImageEntity?): String? =
        input?.getFileUrl(activity, isContentUri, packages, maxSize)

    override fun doInMainThread(result: String?) = action(result)
}

/**
 * Runs imageHandler on every image; callback gets the results in order, or null when any handler
 * throws.
 */
class MultiImagesTask<T>(
    private val imageHandler: (ImageEntity) -> T,
    private val callback: (List<T>?) -> Unit
) : RxTask<List<ImageEntity>, List<T>>() {

    override fun doInBackground(input: List<ImageEntity>?): List<T>? = input?.map(imageHandler)

    override fun doInMainThread(result: List<T>?) = callback(result)
}
