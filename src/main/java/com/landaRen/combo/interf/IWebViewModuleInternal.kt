package com.landaren.combo.interf

interface IWebViewModuleInternal
