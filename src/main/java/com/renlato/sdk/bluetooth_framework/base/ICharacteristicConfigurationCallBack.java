package com.renlato.sdk.bluetooth_framework.base;

import java.util.HashMap;

/**
 * The events of a configuration connection: those of any connection, and the end of a
 * Write or Read of several characteristics.
 */
public abstract class ICharacteristicConfigurationCallBack extends IPeripheryBluetoothCallBack {

    /**
     * @param success whether every read was answered
     * @param values  the bytes read, by characteristic UUID
     */
    public abstract void OnReadConfigCallBack(boolean success, HashMap<String, byte[]> values);

    /**
     * @param success whether every write was accepted
     */
    public abstract void OnWriteConfigCallBack(boolean success);
}
