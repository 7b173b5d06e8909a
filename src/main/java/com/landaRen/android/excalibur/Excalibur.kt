/*
 * Keeps a per-class registry of service instances from two sources: instances registered at
 * runtime through injectService, and instances that ExcaliburLoaderManager creates on demand.
 * loadAll hands out a LazyIterator that yields the injected instances first, then the loader
 * instances, creating each one only when it is reached. Both maps are shared global state, and
 * loader-created instances are stored in cache so that every iterator reuses them.
 */
package com.landaren.android.excalibur

import com.landaren.android.excalibur.interfaces.ExcaliburLoaderManager

object Excalibur {
    /**
     * Loader-created instances per service, stored at their loader index and shared by all
     * iterators.
     */
    val cache: MutableMap<Class<*>, MutableList<Any?>?> = LinkedHashMap()
    /**
     * Instances registered through injectService, kept in registration order; iterators yield them
     * before any loader instance.
     */
    val injectedService: MutableMap<Class<*>, MutableList<Any?>?> = LinkedHashMap()

    @JvmStatic
    fun <T : Any> injectService(clazz: Class<T>, instance: T) {
        // Appends to the class's existing list, or starts a new list when the class has none; the
        // same instance can be added more than once.
        injectedService[clazz]?.let {
            it.add(instance)
        } ?: let {
            injectedService[clazz] = arrayListOf(instance)
        }
    }

    @JvmStatic
    public fun <T> loadAll(service: Class<T>): Iterator<T> {
        return LazyIterator(service)
    }

    @JvmStatic
    public fun <T> loadFirst(service: Class<T>): T? {
        // Example: 2 loader instances and 1 injected instance give realCount 3, and the injected
        // one is returned; a zero count returns null instead of letting first() throw on an empty
        // sequence.
        val realCount = ExcaliburLoaderManager.getInstanceCount(service) + (injectedService[service]?.size ?: 0)
        return if (realCount <= 0) {
            null
        } else {
            loadAll(service).asSequence().first()
        }
    }

    class LazyIterator<T>(private val service: Class<T>) : Iterator<T> {
        private var mCursor = 0
        /**
         * Counted once when the iterator is built, so instances injected afterwards are never
         * reached by this iterator.
         */
        private val mTotalCount: Int = run {
            val realCount = ExcaliburLoaderManager.getInstanceCount(service)
            realCount + (injectedService[service]?.size ?: 0)
        }

        override fun hasNext(): Boolean {
            return mCursor < mTotalCount
        }

        override fun next(): T {
            val injectList = injectedService[service]
            // Trace with 1 injected and 2 loader instances: cursor 0 returns the injected item,
            // cursor 1 maps to loader index 0 and cursor 2 to loader index 1; getOrNull yields
            // null once the cursor passes the injected list.
            val injectItem = injectList?.getOrNull(mCursor)
            return if (injectItem != null) {
                mCursor++
                injectItem as T
            } else {
                // Loader instances follow the injected ones: a created instance is stored at its
                // loader index, so later iterators reuse it instead of creating it again.
                val loaderIndex = mCursor - (injectList?.size ?: 0)
                val cacheList = cache[service] ?: ArrayList<Any?>(mTotalCount).also { cache[service] = it }
                var result = cacheList.toTypedArray().getOrNull(loaderIndex)
                result = if (result == null) {
                    result = ExcaliburLoaderManager.createInstance(service, loaderIndex)!!
                    cacheList.add(loaderIndex, result)
                    result
                } else {
                    result
                }
                mCursor++
                result as T
            }
        }
    }
}
