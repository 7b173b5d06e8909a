/*
 * Collects the system stream volume from DeviceUtil as text under "audio_volume", or null when
 * DeviceUtil cannot read it.
 */
package com.landaren.aerial.core.param.piece

import android.content.Context
import com.landaren.aerial.core.param.CollectPiece
import com.landaren.aerial.core.param.util.DeviceUtil

internal class AudioVolumePiece : CollectPiece {
    override val name: String
        get() = "audio_volume"

    override fun doCollect(context: Context): String? {
        return DeviceUtil.getAudioVolume(context)?.toString()
    }
}
