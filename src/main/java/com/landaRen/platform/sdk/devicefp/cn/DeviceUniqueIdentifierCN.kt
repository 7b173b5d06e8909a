/*
 * The fingerprint hashed with region "cn", one shared instance.
 */
package com.landaren.platform.sdk.devicefp.cn

import com.landaren.platform.sdk.devicefp.RegionDeviceIdentifier

object DeviceUniqueIdentifierCN : RegionDeviceIdentifier("cn")
