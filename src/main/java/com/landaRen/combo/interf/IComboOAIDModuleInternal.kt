package com.landaren.combo.interf

interface IComboOAIDModuleInternal
