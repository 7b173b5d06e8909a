/* Stand-in for the TapTap SDK's error (see com.taptap.sdk.login.TapTapLogin). */
package com.taptap.sdk.kit.internal.exception

class TapTapException(message: String) : Exception(message)
