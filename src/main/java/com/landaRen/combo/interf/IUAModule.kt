package com.landaren.combo.interf

interface IUAModule {
    /** How a user-agreement request ends for its caller: shown, then accepted or refused; or skipped. */
    interface IUACallback {
        fun onShown()

        fun onSkip(msg: String)

        fun onAccept()

        fun onRefuse()
    }
}
