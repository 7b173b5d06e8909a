package com.landaren.combo.plugin.ui

/**
 * One piece of the SDK's UI that ReplaceableUIManager finds by its interface id: it shows and
 * closes itself, and its elements keep the state the user left in them (a box ticked, ...).
 */
abstract class ComboUIEvent(val interfaceId: String) {
    private val elements = ElementsManager()

    fun elementsManager(): ElementsManager = elements

    abstract fun showUI()

    abstract fun closeUI()
}

/** The elements of one UI by id, e.g. "Common.AlertNative.CheckBox"; an element not yet shown reads unticked. */
class ElementsManager {
    class Element(val id: String) {
        @Volatile
        var isChecked: Boolean = false
    }

    private val elements = HashMap<String, Element>()

    @Synchronized
    fun getElement(id: String): Element = elements.getOrPut(id) { Element(id) }
}
