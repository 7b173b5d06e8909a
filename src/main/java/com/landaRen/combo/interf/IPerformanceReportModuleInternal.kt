/*
 * No members are declared; the interface is only a type.
 */
package com.landaren.combo.interf

interface IPerformanceReportModuleInternal
