/*
 * Declares nothing; only the type itself is used.
 */
package com.landaren.combo.interf

interface IUAModuleInternal
