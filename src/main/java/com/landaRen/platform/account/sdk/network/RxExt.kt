package com.landaren.platform.account.sdk.network

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import java.util.UUID

/*
 * The subscribe helpers hand the success side whatever the service emits: the whole
 * CommonResponse, or the raw Response where a service reads headers. The handler checks retcode
 * itself; the error side gets only requests that brought no readable answer.
 */

/** Runs the request on the IO pool and answers on the main thread. */
fun <T> Observable<T>.dispatchDefault(): Observable<T> =
    subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.simpleSubscribe(onSuccess: (T) -> Unit, onError: (RequestException) -> Unit): Disposable =
    subscribe({ onSuccess(it) }, { onError(it.toRequestException()) })

/** As [simpleSubscribe], with the loading view of [requestStage] shown while the request runs. */
fun <T> Observable<T>.progressSubscribe(
    requestStage: Int,
    onResponse: (T) -> Unit,
    onFailure: (RequestException) -> Unit
): Disposable {
    NetworkProgress.getListener()?.onNetworkStart(requestStage)
    return doOnDispose { NetworkProgress.getListener()?.onNetworkStop() }.subscribe({
        NetworkProgress.getListener()?.onNetworkStop()
        onResponse(it)
    }, {
        NetworkProgress.getListener()?.onNetworkStop()
        onFailure(it.toRequestException())
    })
}

/** A loading view the user may dismiss when isDialogUserCancellable, none otherwise. */
fun <T> Observable<T>.customSubscribe(
    stage: Int,
    isDialogUserCancellable: Boolean,
    success: (T) -> Unit,
    error: (RequestException) -> Unit
): Disposable =
    if (isDialogUserCancellable) progressSubscribe(stage, success, error) else simpleSubscribe(success, error)

internal fun Throwable.toRequestException(): RequestException = when (this) {
    is RequestException -> this
    is HttpException -> RequestException(code(), message(), UUID.randomUUID().toString())
    else -> RequestException(null, message ?: javaClass.simpleName, UUID.randomUUID().toString())
}
