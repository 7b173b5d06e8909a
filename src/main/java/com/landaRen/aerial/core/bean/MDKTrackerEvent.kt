/*
 * Stage names that record whether attribution init loaded its config.
 */
package com.landaren.aerial.core.bean

object MDKTrackerEvent {
    const val STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_SUCCESS = "attribution_init_load_config_success"
    const val STAGE_ATTRIBUTION_INIT_LOAD_CONFIG_FAILED = "attribution_init_load_config_failed"
}
