package com.landaren.combo.interf;

public interface IChannelModule {
}
