/*
 * Empty interface: it declares no members, only a type.
 */
package com.landaren.combo.interf

interface IPassportPlatformModule
