/*
 * Empty interface: no members, only a type to refer to.
 */
package com.landaren.combo.interf

interface IVoxModuleInternal
