/*
 * Empty interface; it serves only as a type with no members.
 */
package com.landaren.combo.interf

interface IInfoModuleInternal
