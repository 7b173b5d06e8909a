package com.landaren.android.excalibur.interfaces

import java.util.concurrent.ConcurrentHashMap

/**
 * The loader behind Excalibur: the implementations of a service are the classes named in the
 * class path's META-INF/services/<service name> files (one a line, # starts a comment), in order;
 * createInstance makes the one at index with its no-argument constructor.
 */
object ExcaliburLoaderManager {
    private val implementations = ConcurrentHashMap<Class<*>, List<String>>()

    private fun names(service: Class<*>): List<String> = implementations.getOrPut(service) {
        val loader = service.classLoader ?: ClassLoader.getSystemClassLoader()
        loader.getResources("META-INF/services/${service.name}").toList().flatMap { url ->
            url.openStream().bufferedReader().use { it.readLines() }
                .map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
        }.distinct()
    }

    @JvmStatic
    fun getInstanceCount(service: Class<*>): Int = names(service).size

    @JvmStatic
    fun <T> createInstance(service: Class<T>, index: Int): T? {
        val name = names(service).getOrNull(index) ?: return null
        val loader = service.classLoader ?: ClassLoader.getSystemClassLoader()
        return service.cast(Class.forName(name, true, loader).getDeclaredConstructor().newInstance())
    }
}
