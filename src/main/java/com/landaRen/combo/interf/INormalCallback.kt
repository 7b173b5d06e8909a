package com.landaren.combo.interf

/** What a UI's action may answer its caller through; the native alerts hand none. */
interface INormalCallback
