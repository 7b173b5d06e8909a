/*
 * No members here; the interface is only a type.
 */
package com.landaren.combo.interf

interface IInitDispatchModule
