/*
 * Turns a stream of failures into a stream of retry signals for RxJava 1: an emitted item or a
 * finished timer signals another attempt, and an emitted error stops. HTTP 429 is never retried,
 * other 4xx and 5xx get one retry after a random delay, and all other failures get up to three
 * immediate retries.
 */
package com.landaren.combo.net.rxadapter

import com.landaren.hotfix.runtime.patch.RuntimeDirector
import rx.Observable
import rx.functions.Func1
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class RetryWithDelay: Func1<Observable<out Throwable>, Observable<*>> {

    /**
     * A single counter shared by every error kind on this instance. For example, after two
     * non-HTTP failures a 404 raises it to 3, which is above 1, so it fails at once.
     */
    private var retryCount = 0

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun call(attempts: Observable<out Throwable>): Observable<*> {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(
                0,
                this,
                attempts
            ) as Observable<*>
        }
        return attempts.flatMap {
            // Errors that are not HttpException get up to three retries without delay.
            val httpException = it as? HttpException ?: run {
                retryCount++
                if (retryCount > 3) {
                    return@flatMap Observable.error(it)
                }
                return@flatMap Observable.just("retry normal")
            }

            val errorCode = httpException.code()
            if (errorCode == 429) {  // too many request
                return@flatMap Observable.error(it)
            }

            // A 4xx other than 429 gets one retry after 1 to 2000 ms; a second such error makes
            // retryCount 2 and is passed on as an error.
            if (errorCode in 400..499) {
                retryCount++
                if (retryCount > 1) {
                    return@flatMap Observable.error(it)
                }

                return@flatMap Observable.timer(
                    (1..2_000).random(Random).toLong(),
                    TimeUnit.MILLISECONDS
                )
            }

            if (errorCode in 500..599) {
                retryCount++
                if (retryCount > 1) {
                    return@flatMap Observable.error(it)
                }

                return@flatMap Observable.timer(
                    (1..2_000).random(Random).toLong(),
                    TimeUnit.MILLISECONDS
                )
            }

            // Other status codes, for example 3xx, get up to three retries without delay.
            retryCount++
            if (retryCount > 3) {
                return@flatMap Observable.error(it)
            }
            Observable.just("retry normal http exception")
        }
    }
}
