package com.landaren.combo.upload

/** The bytes the engine hands over for uploadBuffer. */
class ByteWrapper(@JvmField val data: ByteArray)
