/*
 * Holds a single compile-time constant for integrated mode, fixed to true.
 */
package com.landaren.sophon;

public class SophonIntegratedModeState {
    public static final boolean SOPHON_INTEGRATED_MODE_ENABLED = true;
}
