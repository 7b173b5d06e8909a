package com.landaren.combo.interf

interface IShareModule
