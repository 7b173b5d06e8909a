/*
 * The fingerprint hashed with region "os", one shared instance.
 */
package com.landaren.platform.sdk.devicefp.os

import com.landaren.platform.sdk.devicefp.RegionDeviceIdentifier

object DeviceUniqueIdentifierOS : RegionDeviceIdentifier("os")
