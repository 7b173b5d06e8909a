/*
 * Empty interface with no members, used only as a type.
 */
package com.landaren.combo.interf

interface IPushModuleInternal
