package com.landaren.combo.tracer

import com.landaren.combo.trace.H5LogProxy

/** An event ComboTracker logs: its kind and its id (the stage it marks). */
open class ComboTrackerEvent(val eventName: String, val eventId: Int)

/**
 * The combo framework's tracker: each event goes to the log service with the role and account it
 * happened under and its own params.
 */
object ComboTracker {
    fun log(event: ComboTrackerEvent, roleId: String, accountType: String, accountId: String, params: HashMap<String, Any>) {
        send("combo_track", event, roleId, accountType, accountId, params)
    }

    fun logUserBehavior(event: ComboTrackerEvent, roleId: String, accountType: String, accountId: String, params: HashMap<String, Any>) {
        send("user_behavior", event, roleId, accountType, accountId, params)
    }

    private fun send(category: String, event: ComboTrackerEvent, roleId: String, accountType: String, accountId: String, params: Map<String, Any>) {
        H5LogProxy.recordEvent(params + mapOf(
            "module" to category,
            "event_name" to event.eventName,
            "event_id" to event.eventId,
            "role_id" to roleId,
            "account_type" to accountType,
            "account_id" to accountId
        ))
    }
}
