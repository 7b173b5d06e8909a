package com.landaRen.sdk.inner

import com.landaren.combo.tracer.ComboTrackerEvent

/** The stages of an activity page opened inside the game; the ordinal is the logged event id. */
enum class ActivityInnerOpenStage {
    STAGE_BEFORE_INNER_OPEN,
    STAGE_USE_INNER_OPEN,
    STAGE_USE_INNER_OPEN_SUCCESS,
    STAGE_ACT_PAGE_CLOSE
}

/** The tracked event of an activity page stage. */
class WebViewActivityPageEvent(id: Int) : ComboTrackerEvent("webview_activity_page", id)
