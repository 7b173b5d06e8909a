package com.torvinor.framework.module.launch

/**
 * The JSON form of launch_enable_all_auto_test: the modules whose calls stay real, and the answers
 * of mocked calls by combo name.
 */
class AutoTestMock {
    var ignoreModule: ArrayList<String>? = null
    var mockFunctions: List<Item?>? = null

    class Item {
        var method: String? = null
        var response: String? = null
    }
}
