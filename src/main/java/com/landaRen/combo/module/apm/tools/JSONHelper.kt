package com.landaren.combo.module.apm.tools

/** The APM module's name for the combo JSON helper. */
typealias JSONHelper = com.landaren.combo.utils.JSONHelper
