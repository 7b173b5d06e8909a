package com.landaren.combo.apm.gamelog

import com.landaren.combo.extern.api.IComboExternContext

/** The game log's view of the APM module's context (which engine runs the game). */
object APMGameLogModule {
    @Volatile
    var comboExternContext: IComboExternContext? = null
}
