/*
 * Declares nothing; the interface exists only as a type.
 */
package com.landaren.combo.interf

interface IDnsModuleInternal
