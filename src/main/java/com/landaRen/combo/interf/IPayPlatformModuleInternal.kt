package com.landaren.combo.interf

interface IPayPlatformModuleInternal
