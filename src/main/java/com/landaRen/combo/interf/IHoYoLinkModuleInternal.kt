package com.landaren.combo.interf

interface IHoYoLinkModuleInternal
