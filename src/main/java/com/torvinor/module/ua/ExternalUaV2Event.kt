package com.torvinor.module.ua

import com.landaren.combo.tracer.ComboTrackerEvent

/** A stage of the launch agreement V2: 0 request, 1 server answer, 2 server failure. */
class ExternalUaV2Event(stage: Int) : ComboTrackerEvent("external_ua_v2", stage)
