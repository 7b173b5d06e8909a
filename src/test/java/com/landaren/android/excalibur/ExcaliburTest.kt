/*
 * Checks Excalibur's service lookup. Injected instances are listed before those the loader
 * supplies, the loader's instances are the same objects on a second call, and loadFirst returns an
 * instance that was only injected.
 */
package com.landaren.android.excalibur

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class ExcaliburTest {
    interface Service

    class First : Service

    class Second : Service

    /**
     * No class in this test implements it, so only injection can supply one.
     */
    interface InjectedOnly

    @Test
    fun injectedInstancesComeFirstThenTheLoadersOnesCached() {
        val injected = object : Service {}
        Excalibur.injectService(Service::class.java, injected)
        val all = Excalibur.loadAll(Service::class.java).asSequence().toList()
        // Three results: the injected object, then First and Second in that order.
        assertEquals(3, all.size)
        assertSame(injected, all[0])
        assertEquals(listOf(First::class.java, Second::class.java), all.drop(1).map { it.javaClass })
        val again = Excalibur.loadAll(Service::class.java).asSequence().toList()
        // Identity across two loadAll calls shows the loader's instances are cached, not rebuilt.
        assertSame(all[1], again[1])
        assertSame(all[2], again[2])
    }

    @Test
    fun loadFirstFindsAnInjectedInstanceTheLoaderDoesNotKnow() {
        val injected = object : InjectedOnly {}
        Excalibur.injectService(InjectedOnly::class.java, injected)
        assertSame(injected, Excalibur.loadFirst(InjectedOnly::class.java))
    }
}
