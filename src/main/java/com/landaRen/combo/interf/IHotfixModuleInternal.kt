/*
 * Declares no members and serves only as a type.
 */
package com.landaren.combo.interf

interface IHotfixModuleInternal
