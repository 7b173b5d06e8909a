/*
 * Keeps at most capacity items in insertion order and evicts the oldest on overflow; remove and
 * peek act on the oldest item and return null when the cache is empty. With capacity 3, adding a,
 * b, c and d leaves b, c, d. getAll returns a copy.
 */
package com.landaren.platform.utilities

import java.util.LinkedList

class FIFOCache<T>(private val capacity: Int) {
    private val list = LinkedList<T>()

    fun add(item: T) {
        if (list.size >= capacity) {
            list.removeFirst()
        }
        list.addLast(item)
    }

    fun remove(): T? {
        return if (list.isNotEmpty()) {
            list.removeFirst()
        } else {
            null
        }
    }

    fun size(): Int {
        return list.size
    }

    fun peek(): T? {
        return list.peekFirst()
    }

    fun addAll(items: List<T>) {
        for (item in items) {
            add(item)
        }
    }

    fun getAll(): List<T> {
        return list.toList()
    }

    fun clear() {
        list.clear()
    }
}
