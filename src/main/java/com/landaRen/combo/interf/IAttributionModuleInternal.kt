/*
 * Declares no members; only the type itself is used.
 */
package com.landaren.combo.interf

interface IAttributionModuleInternal
