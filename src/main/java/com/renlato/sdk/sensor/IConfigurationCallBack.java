package com.renlato.sdk.sensor;

import com.renlato.sdk.bluetooth_framework.base.ICharacteristicConfigurationCallBack;

/**
 * 配置服务回调的接口
 */
public abstract class IConfigurationCallBack extends ICharacteristicConfigurationCallBack {

}
