/*
 * Declares no members; it serves only as a type.
 */
package com.landaren.combo.interf

interface IPassportPlatformOSModule
