/*
 * No members are declared; only the type is used.
 */
package com.landaren.combo.interf

interface IGoogleGameServiceInternal
