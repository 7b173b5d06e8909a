/*
 * Declares no members and is used only as a type.
 */
package com.landaren.combo.interf

interface IInstallationModuleInternal
