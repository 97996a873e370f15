package com.renlato.sdk.sensor;

import com.renlato.sdk.bluetooth_framework.base.IPeripheryBluetoothCallBack;
import com.renlato.sdk.sensor.model.Temperature.Device;

//
//服务端回调的接口

/**
 * The Class IDataCallBack.
 */
public abstract class IDataCallBack extends IPeripheryBluetoothCallBack {

    /**
     * On receive data call back.
     *
     * @param device the device
     */
    public abstract void OnReceiveDataCallBack(Device device);

}
