/*
 * No members here; the interface serves only as a type.
 */
package com.landaren.combo.interf

interface IWidgetModuleInternal
