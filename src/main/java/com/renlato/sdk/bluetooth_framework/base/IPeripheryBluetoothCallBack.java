package com.renlato.sdk.bluetooth_framework.base;

import java.util.List;
import java.util.UUID;

/**
 * The events of a connection to one peripheral.
 */
public abstract class IPeripheryBluetoothCallBack {

    public abstract void OnConnected();

    public abstract void OnDisConnected();

    public abstract void OnServicesed(List<BLEGattService> bleGattServices);

    /**
     * A read that the device answered.
     */
    public abstract void OnReadCallBack(UUID uuid, byte[] data);

    /**
     * A write that the device accepted.
     */
    public abstract void OnWriteCallBack(UUID uuid);

    /**
     * A notification.
     */
    public abstract void OnReceiveCallBack(UUID uuid, byte[] data);
}
