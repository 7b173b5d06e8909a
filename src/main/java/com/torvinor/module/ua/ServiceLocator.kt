/*
 * Hands out one UARepository over UALocalDataSourceImpl, built on first request and then shared.
 */
package com.torvinor.module.ua

import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.module.ua.data.source.local.UALocalDataSourceImpl

object ServiceLocator {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still build a single
     * repository.
     */
    private val uaRepository by lazy { UARepository(UALocalDataSourceImpl) }

    fun provideUaRepository(): UARepository = uaRepository
}
